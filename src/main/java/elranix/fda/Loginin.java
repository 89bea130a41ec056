/*
 * Runs the login screen. On start it looks for a saved user row in the local info table and, if
 * one exists, loads it into static fields and jumps straight to Mywebview. Otherwise btn_login
 * validates the typed credentials, checks connectivity and starts a worker thread that POSTs them.
 * The response body comes back to the main thread as a Message to handler, which parses the JSON,
 * inserts the first record into info, fills the static fields and opens Mywebview. The static
 * fields act as the shared session profile, and a double back press leaves the app.
 */
package elranix.fda;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import api.DbHelp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Loginin extends AppCompatActivity {

    /**
     * Process-wide profile of the signed-in user, filled from the saved row in onCreate or from
     * the server reply in handler. username and password also take the typed text in btn_login,
     * and the worker thread reads them when runnable starts.
     */
    public static String username = "";
    public static String name = "";
    public static String _id = "";
    public static String phone = "";
    public static String headimgurl = "";
    public static String ly = "";
    public static String source = "";
    public static String password = "";
    ProgressBar progressBar;

    SQLiteDatabase db;
    public Context mycontext = this;
    /**
     * Built during construction with the activity as context; the database file is only opened
     * when onCreate calls getReadableDatabase.
     */
    DbHelp dbhelper = new DbHelp(mycontext);
    List listpar  =  new ArrayList();
    List listvalue = new ArrayList();

    private String url = "http://www.sns-service.example/sns_new/";

    /**
     * Runs off the main thread, because Android refuses network calls made on the main thread. It
     * reads the static username and password at the moment it starts.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            HttpURLConnection_Post(username,password);
        }
    };

    String URL_Post = "http://www.sns-service.example/sns_new/userAction_table_search_new.action";
    URL str_url = null;
    HttpURLConnection urlConn = null;
    boolean isPost = true;
    String resultData = "";
    /**
     * Created on the main thread during construction, so the no-argument Handler is bound to the
     * main looper and handleMessage may touch toasts and views. It receives the POST reply from
     * HttpURLConnection_Post.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle data = new Bundle();
            data = msg.getData();
            String item = data.getString("item");
            JSONArray jsonArray = null;
            try {
                // Parsing comes first: a body that is not a JSON array throws here and ends in the
                // failure toast of the catch block.
                jsonArray = new JSONArray(item);
                // The server's no-match reply is compared as exact text, so only the literal [0]
                // takes this branch. Any other spelling of it reaches getJSONObject(0), which
                // throws because 0 is not an object, and ends in the same toast.
                if("[0]".equals(item)) {
                    Toast.makeText(mycontext,"登陆失败", Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                } else {
                    // Only the first record is used; an empty array [] throws here and goes to the
                    // catch block.
                    JSONObject jsonObject = jsonArray.getJSONObject(0);
                    if(jsonObject.length() > 0) {
                        String _id = "";
                        String openid = "";
                        String sex  = "";
                        String language = "";
                        String city = "";
                        String province = "";
                        String country = "";
                        String headimgurl = "";
                        String name = "";
                        String ly = "";
                        String phone ="";
                        String password ="";
                        String username ="";
                        String user_type ="";
                        String create_user ="";
                        String privileges ="";
                        String source ="";
                        // Each field stays empty when its key is absent, because opt returns null
                        // then. An explicit JSON null is stored as JSONObject.NULL and becomes the
                        // text null.
                        if(jsonObject.opt("_id") != null)
                        {
                            _id = jsonObject.opt("_id").toString();
                        }
                        if(jsonObject.opt("openid") != null)
                        {
                            openid = jsonObject.opt("openid").toString();
                        }
                        if(jsonObject.opt("sex") != null)
                        {
                            sex = jsonObject.opt("sex").toString();
                        }
                        if(jsonObject.opt("language") != null)
                        {
                            language = jsonObject.opt("language").toString();
                        }
                        if(jsonObject.opt("city") != null)
                        {
                            city = jsonObject.opt("city").toString();
                        }
                        if(jsonObject.opt("province") != null)
                        {
                            province = jsonObject.opt("province").toString();
                        }
                        if(jsonObject.opt("country") != null)
                        {
                            country = jsonObject.opt("country").toString();
                        }
                        if(jsonObject.opt("headimgurl") != null)
                        {
                            headimgurl = jsonObject.opt("headimgurl").toString();
                        }
                        if(jsonObject.opt("name") != null)
                        {
                            name = jsonObject.opt("name").toString();
                        }
                        if(jsonObject.opt("ly") != null)
                        {
                            ly = jsonObject.opt("ly").toString();
                        }
                        if(jsonObject.opt("phone") != null)
                        {
                            phone = jsonObject.opt("phone").toString();
                        }
                        if(jsonObject.opt("password") != null)
                        {
                            password = jsonObject.opt("password").toString();
                        }
                        if(jsonObject.opt("username") != null)
                        {
                            username = jsonObject.opt("username").toString();
                        }
                        if(jsonObject.opt("user_type") != null)
                        {
                            user_type = jsonObject.opt("user_type").toString();
                        }
                        if(jsonObject.opt("create_user") != null)
                        {
                            create_user = jsonObject.opt("create_user").toString();
                        }
                        if(jsonObject.opt("privileges") != null)
                        {
                            privileges = jsonObject.opt("privileges").toString();
                        }
                        if(jsonObject.opt("source") != null)
                        {
                            // source must be an array of objects that each carry a source string.
                            // These are joined with no separator, so [{source:a},{source:b}]
                            // yields ab, and an element without that key throws JSONException.
                            JSONArray jsonSource =(JSONArray)jsonObject.get("source");
                            if(jsonSource != null) {
                                for(int j =0 ; j < jsonSource.length();j++) {
                                    if(j == 0) {
                                        source = ((JSONObject)jsonSource.get(j)).getString("source");
                                    } else {
                                        source = source+""+((JSONObject)jsonSource.get(j)).getString("source");
                                    }

                                }
                            }
                        }
                        // 插入数据库 前端
                        String solderjson = "insert into info values ('"+_id+"','"+openid
                                +"','"+sex+"','"+language+"','"+city+"','"+province+"','"+country
                                +"','"+headimgurl+"','"+name+"','"+ly+"','"+phone+"','"+password+"','"+username+"','"
                                +user_type+"','"+create_user+"','"+privileges+"','"+source+"')";

                        // Keys match the info columns created in DbHelp; id is left out so SQLite
                        // assigns the autoincrement value.
                        ContentValues cv = new ContentValues();

                        cv.put("_id",_id);
                        cv.put("openid",openid);

                        cv.put("sex",sex);
                        cv.put("language",language);


                        cv.put("city",city);
                        cv.put("province",province);
                        cv.put("country",country);
                        cv.put("headimgurl",headimgurl);



                        cv.put("name",name);
                        cv.put("ly",ly);
                        cv.put("phone",phone);
                        cv.put("password",password);

                        cv.put("username",username);
                        cv.put("user_type",user_type);
                        cv.put("create_user",create_user);
                        cv.put("privileges",privileges);
                        cv.put("source",source);

                        // db is the handle opened in onCreate, and getReadableDatabase normally
                        // returns a writable database, so insert works here. Each successful login
                        // adds one more row, while onCreate reads only the first.
                        db.insert("info",null,cv);

                        progressBar.setVisibility(View.GONE);
                        // The statics are set from the reply, not the form, except password. It
                        // keeps the value typed in btn_login because the local password only goes
                        // to the database.
                        Loginin.username = username;
                        Loginin.name = name;
                        Loginin._id = _id;
                        Loginin.phone = phone;
                        Loginin.headimgurl = headimgurl;
                        Loginin.ly = ly;
                        Loginin.source = source;
                        // finish removes the login screen so that going back from Mywebview does
                        // not return here.
                        Intent intent = new Intent(Loginin.this, Mywebview.class);
                        startActivity(intent);
                        finish();


                    }else {
                        Toast.makeText(mycontext,"登陆失败", Toast.LENGTH_LONG).show();
                        progressBar.setVisibility(View.GONE);

                    }
                }
            } catch (JSONException e) {
                // Any parse error, a missing key included, ends with the same failure toast and
                // hides the progress bar.
                Toast.makeText(mycontext,"登陆失败", Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
                e.printStackTrace();
            }
        }
    };


    private String apiurl ;// 获取数据url
    /**
     * Downloads the whole body of a GET to apiurl into memory in 1024-byte chunks and sends it
     * under the key item to handlerdata; IO errors are only printed.
     */
    Runnable getItem = new Runnable() {
        @Override
        public void run() {
            String surl = apiurl;
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            try{
                URL url2 = new URL(surl);

                HttpURLConnection conn = (HttpURLConnection)url2.openConnection();
                InputStream inStream = conn.getInputStream();
                int len = -1;
                while((len = inStream.read(data)) != -1)
                {
                    outStream.write(data,0,len);
                }
                Message msg = new Message();
                Bundle bdata = new Bundle();
                // Decodes with the platform default charset, which is UTF-8 on Android.
                String ss = new String(outStream.toByteArray());
                bdata.putString("item",ss);
                msg.setData(bdata);
                handlerdata.sendMessage(msg);

                inStream.close();
            }catch(IOException e){
                e.printStackTrace();
            }


        }
    };
    Handler handlerdata = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Bundle data = new Bundle();
            data = msg.getData();
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loginin);

        progressBar = findViewById(R.id.progressBar2);
        // Opening the helper's database runs DbHelp.onCreate on first use, so the info table
        // exists before the query.
        db = dbhelper.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM info",new String[]{});
        // A stored row means an earlier login succeeded, so the user skips both the form and the
        // network check. Only the first row is read, and password comes back from storage too.
        if(cursor.moveToNext())
        {
             username = cursor.getString(cursor.getColumnIndex("username"));
             name = cursor.getString(cursor.getColumnIndex("name"));
             _id = cursor.getString(cursor.getColumnIndex("_id"));
             phone = cursor.getString(cursor.getColumnIndex("phone"));
             headimgurl = cursor.getString(cursor.getColumnIndex("headimgurl"));
             ly = cursor.getString(cursor.getColumnIndex("ly"));
             source = cursor.getString(cursor.getColumnIndex("source"));
             password = cursor.getString(cursor.getColumnIndex("password"));
            Intent intent = new Intent(Loginin.this, Mywebview.class);
            startActivity(intent);
            finish();
        }
        // Reached on both paths, since finish does not stop onCreate from running to its end.
        cursor.close();

    }

    public void btn_login(View view) {
        //检查输入的是否规范
        //获取参数
        EditText e_username = findViewById(R.id.l_username);
            // Stored in the statics rather than locals because runnable reads them on the worker
            // thread.
            username = e_username.getText().toString();
        EditText e_password= findViewById(R.id.l_password);
            password = e_password.getText().toString();

        // Username is checked before password, so only the first empty field is reported.
        if(username.length() == 0) {
            Toast.makeText(Loginin.this,"请填写用户名", Toast.LENGTH_LONG).show();
            e_username.setFocusable(true);
        } else if(password.length() == 0) {
            Toast.makeText(Loginin.this,"请填写密码", Toast.LENGTH_LONG).show();
            e_password.setFocusable(true);
        } else {

            //检查网络
            ConnectivityManager connectivity = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no ConnectivityManager nothing happens and no message is shown.
            if(connectivity != null)
            {
                NetworkInfo info = connectivity.getActiveNetworkInfo();
                if(info != null && info.isConnected())
                {
                    // Both isConnected and the CONNECTED state must hold before the request
                    // starts; the other cases show the network error toast.
                    if(info.getState() == NetworkInfo.State.CONNECTED)
                    {
                        //连接成功后做的事
                        progressBar.setVisibility(View.VISIBLE);
                        // The progress bar shown just before is hidden again by every outcome:
                        // each handler branch, the non-200 branch and the exception branch.
                        Thread thread = new Thread(runnable);
                        thread.start();
                    }else {
                        Toast.makeText(Loginin.this,"网络异常", Toast.LENGTH_LONG).show();
                    }
                }else
                {
                    Toast.makeText(Loginin.this,"网络异常", Toast.LENGTH_LONG).show();
                }
            }


        }

    }

    /**
     * Runs on the worker thread and never touches views directly; success goes through handler and
     * failures go through runOnUiThread.
     */
    private void HttpURLConnection_Post(String susername,String spassword) {

        try {
            URL url = new URL(URL_Post);
            urlConn = (HttpURLConnection) url.openConnection();
            urlConn.setRequestMethod("POST");
            // Form body with table_name=user and str_search holding a single-quoted object. Only
            // the two values pass through searchActitity.escapeQueryValue and are then URL-encoded
            // as UTF-8. If escapeQueryValue keeps a space, the encoding turns it into +.
            String data = "table_name=user&str_search={'username':'"+ URLEncoder.encode(searchActitity.escapeQueryValue(susername), "UTF-8")+"','password':'"+URLEncoder.encode(searchActitity.escapeQueryValue(spassword), "UTF-8")+"'}";
            // 请注意中文的转换 URLencoder
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setUseCaches(false);
            // getOutputStream needs setDoOutput(true) from above, and writing the body sends the
            // request before the response code is read.
            OutputStream os = urlConn.getOutputStream();
            os.write(data.getBytes());
            os.flush();

            // Only 200 counts as an answer; any other code hides the progress bar and shows the
            // failure toast without reaching handler.
            if (urlConn.getResponseCode() == 200) {
                InputStream is = urlConn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = -1;
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                String result = new String(baos.toByteArray());
                Message msg = new Message();
                Bundle bdata = new Bundle();
                bdata.putString("item", result);
                msg.setData(bdata);
                // Hands the raw body to handler on the main thread; the streams are closed
                // afterwards.
                handler.sendMessage(msg);

                is.close();
                baos.close();
            } else {
                // Toast and the view must be touched on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(mycontext,"登陆失败", Toast.LENGTH_LONG).show();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, whether from opening the URL, encoding or IO, ends with a separate
            // error toast instead of the failure one.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mycontext,"登陆异常", Toast.LENGTH_LONG).show();
                    progressBar.setVisibility(View.GONE);
                }
            });

        }
    }

    /*
     * 退出设计 start
     * */
    static boolean isExit = false;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the activity is not finished by default; exit decides what happens.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    public void exit() {
        // The first press only sets isExit and shows a warning; a later press with isExit set
        // leaves the app.
        if (!isExit) {
            isExit = true;
            Toast.makeText(getApplicationContext(), "再按一次退出程序",
                    Toast.LENGTH_SHORT).show();
        } else {
            // Goes to the home screen and then ends the process with System.exit, dropping the
            // statics; the next start restores them from the stored row.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
            System.exit(0);

        }
    }
}

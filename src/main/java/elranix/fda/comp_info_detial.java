/*
 * Loads one comp_info record, shows it as an editable form, and sends the edited form back as an
 * update. onCreate builds a lookup URL through TBapi into apiurl and starts getItem on a worker
 * thread. getItem hands the raw response text to handlerdata, which parses it on the main thread
 * and fills the name, address and id views and each labelled row. btn_check_xy can fill the
 * coordinate field from the map screen. btn_comp_info_submit reads the same fields back into JSON,
 * rebuilds apiurl as an update request and starts run_save_comp_info, which shows a toast and
 * closes the screen when the request completes.
 */
package elranix.fda;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import api.TBapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class comp_info_detial extends AppCompatActivity {
    /**
     * Base address handed to TBapi together with an action name; both the lookup request and the
     * update request are built from it.
     */
    private String url="http://api.server.example/sns_new/";

    /**
     * Static and shared by both worker threads: onCreate sets it to the lookup request and
     * btn_comp_info_submit overwrites it with the update request, so each Runnable sends whatever
     * was stored last before it ran.
     */
    private static String apiurl;
    private Context mycontext=this;

    public List<Map<String,Object>> list=new ArrayList<>();
    public static SimpleAdapter adapter;
    ListView listview;

    /**
     * listpar and listvalue are parallel lists: the parameter name at index i pairs with the value
     * at index i when TBapi builds the URL, so both must be appended in the same order.
     */
    List listpar=new ArrayList();
    List listvalue=new ArrayList();
    public static ArrayList picture=new ArrayList();
    private static int pagesize=10;
    private static int pageno=1;

    private int lastItem;
    private int count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comp_info_detial);

        // The launching Intent must carry an "id" extra; getExtras returns null when the Intent
        // has no extras, and the next line would then throw.
        Bundle bundle=this.getIntent().getExtras();
        String id=bundle.getString("id");

        // Lookup parameters: table comp_info, key _id, value the id from the Intent.
        listpar.add("table_name");
        listpar.add("key");
        listpar.add("value");

        listvalue.add("comp_info");
        listvalue.add("_id");
        listvalue.add(id);

        TBapi tbapi=new TBapi();
        apiurl=tbapi.returnTBapi(url,"userAction_table_return_id.action",listpar,listvalue);
        Log.i("api_url",apiurl);

        // Android does not allow network calls on the main thread, so the request runs on its own
        // thread and the result comes back through handlerdata.
        Thread mThread = new Thread(getItem);
        mThread.start();
    }



    /**
     * Reads the whole response body, decodes it with the platform default charset and posts it to
     * handlerdata under "item". On IOException the stack trace is printed, no message is sent and
     * the form stays empty.
     */
    Runnable getItem = new Runnable() {
        @Override
        public void run() {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] data = new byte[1024];

            try {
                URL url =new URL(apiurl);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();

                InputStream inStream = conn.getInputStream();
                int len = -1;
                // read returns -1 at end of stream; otherwise len is the number of bytes in this
                // chunk. For example, a 2500-byte body is written as chunks of 1024, 1024 and 452
                // bytes.
                while ((len = inStream.read(data)) != -1) {
                    outStream.write(data, 0, len);
                }
                Message msg =new Message();
                Bundle bdata=new Bundle();
                String ss=new String(outStream.toByteArray());
                bdata.putString("item",ss);
                msg.setData(bdata);
                handlerdata.sendMessage(msg);

                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Built with the no-argument constructor while the activity is being created on the main
     * thread, so handleMessage runs there and may touch the views.
     */
    Handler handlerdata=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle1=new Bundle();
            bundle1=msg.getData();

            String item=bundle1.getString("item");

            list=new ArrayList<>();
            try {
                // The body must be a JSON array; any other text throws JSONException, which is
                // only printed, and the form is left unfilled.
                JSONArray jsonarray=new JSONArray(item);

                if (jsonarray!=null){
                    // Only the first element is used. On an empty array opt(0) returns null and an
                    // empty object is used instead, so every row below takes its blank branch.
                    // Name and address have no else branch and keep their previous text in that
                    // case.
                    JSONObject jsonObject2=(JSONObject) jsonarray.opt(0);
                    if (jsonObject2==null){
                        jsonObject2=new JSONObject();
                    }
                    EditText ecomp_name=findViewById(R.id.comp_name);
                    if (jsonObject2.opt("单位名称")!=null){
                        ecomp_name.setText(jsonObject2.opt("单位名称").toString());}
                    EditText ecomp_address=findViewById(R.id.comp_address);
                    if (jsonObject2.opt("注册地址")!=null){
                        ecomp_address.setText(jsonObject2.opt("注册地址").toString());
                    }
                    TextView comp_id=findViewById(R.id.comp_id);
                    // submit reads this view to build the _id filter, so a record without _id
                    // leads to an update filtered on an empty id.
                    if (jsonObject2.opt("_id")!=null){
                        comp_id.setText(jsonObject2.opt("_id").toString());
                    }
                    else
                    {comp_id.setText("");}

                    // Each row is an included layout with R.id.name and R.id.value children. The
                    // key shown as the label is the same key that btn_comp_info_submit sends back.
                    View view=findViewById(R.id.comp_faren);
                    if (jsonObject2.opt("法人")!=null){
                        fillRow(view,"法人",jsonObject2.opt("法人").toString());}
                    else{
                        fillRow(view,"法人","");
                    }

                    view=findViewById(R.id.comp_phone);
                    if (jsonObject2.opt("联系电话")!=null){
                        fillRow(view,"联系电话",jsonObject2.opt("联系电话").toString());}
                    else {fillRow(view,"联系电话","");}

                    view=findViewById(R.id.comp_shsxtydm);
                    if (jsonObject2.opt("统一社会信用代码")!=null){fillRow(view,"统一社会信用代码",jsonObject2.opt("统一社会信用代码").toString());}
                    else {fillRow(view,"统一社会信用代码","");}

                    view=findViewById(R.id.comp_zzjgdm);
                    if (jsonObject2.opt("组织机构代码")!=null){fillRow(view,"组织机构代码",jsonObject2.opt("组织机构代码").toString());}
                    else {fillRow(view,"组织机构代码","");}

                    view=findViewById(R.id.comp_xkzh);
                    if (jsonObject2.opt("许可证号")!=null){fillRow(view,"许可证号",jsonObject2.opt("许可证号").toString());}
                    else {fillRow(view,"许可证号","");}

                    view=findViewById(R.id.comp_fzjg);
                    if (jsonObject2.opt("发证机关")!=null){fillRow(view,"发证机关",jsonObject2.opt("发证机关").toString());}
                    else {fillRow(view,"发证机关","");}

                    view=findViewById(R.id.comp_fzrq);
                    if (jsonObject2.opt("发证日期")!=null){fillRow(view,"发证日期",jsonObject2.opt("发证日期").toString());}
                    else {fillRow(view,"发证日期","");}

                    view=findViewById(R.id.comp_yxq);
                    if (jsonObject2.opt("有效期至")!=null){fillRow(view,"有效期至",jsonObject2.opt("有效期至").toString());}
                    else {fillRow(view,"有效期至","");}

                    view=findViewById(R.id.comp_jgdw);
                    if (jsonObject2.opt("监管单位")!=null){fillRow(view,"监管单位",jsonObject2.opt("监管单位").toString());}
                    else {fillRow(view,"监管单位","");}

                    view=findViewById(R.id.comp_ssqy);
                    if (jsonObject2.opt("所属区域")!=null){fillRow(view,"所属区域",jsonObject2.opt("所属区域").toString());}
                    else {fillRow(view,"所属区域","");}

                    view=findViewById(R.id.comp_sss);
                    if (jsonObject2.opt("所属所")!=null){fillRow(view,"所属所",jsonObject2.opt("所属所").toString());}
                    else {fillRow(view,"所属所","");}

                    view=findViewById(R.id.comp_qylx);
                    if(jsonObject2.opt("企业类型")!=null){fillRow(view,"企业类型",jsonObject2.opt("企业类型").toString());}
                    else {fillRow(view,"企业类型","");}

                    // This coordinate field is also overwritten by onActivityResult when the map
                    // screen returns a value.
                    EditText e_baidu=findViewById(R.id.comp_baiduzb);
                    if (jsonObject2.opt("百度坐标")!=null){
                        e_baidu.setText(jsonObject2.opt("百度坐标").toString());}
                    else
                    {e_baidu.setText("");}

                    view=findViewById(R.id.comp_jydz);
                    if (jsonObject2.opt("经营地址")!=null){
                        fillRow(view,"经营地址",jsonObject2.opt("经营地址").toString());}
                    else {
                        fillRow(view,"经营地址","");
                    }

                    view=findViewById(R.id.comp_spdz);
                    if (jsonObject2.opt("监控地址")!=null){
                        fillRow(view,"监控地址",jsonObject2.opt("监控地址").toString());
                    }
                    else
                    {fillRow(view,"监控地址","");}
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Sends the update request that btn_comp_info_submit stored in apiurl. Success means only that
     * the response was read without an IOException; on an exception no toast is shown and the
     * screen stays open.
     */
    Runnable run_save_comp_info=new Runnable() {
        @Override
        public void run() {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] data = new byte[1024];

            try {
                URL url =new URL(apiurl);
                Log.i("msg",apiurl);

                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                // No request body is written, so the update data reaches the server only through
                // apiurl.
                conn.setRequestMethod("POST");

                conn.setRequestProperty("Content-type", "text/html");
                conn.setRequestProperty("Accept-Charset", "UTF-8");
                conn.setRequestProperty("contentType", "UTF-8");

                InputStream inStream = conn.getInputStream();
                int len = -1;

                while ((len = inStream.read(data)) != -1) {
                    outStream.write(data, 0, len);
                }
                inStream.close();

                // Toast and finish must run on the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mycontext,"提交成功", Toast.LENGTH_LONG).show();
                        comp_info_detial.this.finish();
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }




    /**
     * Opens the URL's content as a stream and decodes it with Drawable.createFromStream. On
     * MalformedURLException or IOException the trace is printed and the stream passed on stays
     * null.
     */
    public static Drawable loadImageFromUrl(String url) {
        InputStream inputStream = null;
        try {
            URL imageUrl=new URL(url);
            inputStream = (InputStream) imageUrl.getContent();
        } catch (MalformedURLException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Drawable drawable = Drawable.createFromStream(inputStream, "src");

        return drawable;
    }

    /**
     * Works on any row layout that contains R.id.name and R.id.value. handlerdata fills rows
     * through it, and submit reads R.id.value back from the same rows.
     */
    public void fillRow(View view,String title,String description) {
        TextView titleView = view.findViewById(R.id.name);
        titleView.setText(title);

        EditText descriptionView = view.findViewById(R.id.value);
        descriptionView.setText(description);

    }

    /**
     * Opens map_gps_Activity with request code 1; its answer arrives in onActivityResult.
     */
    public void btn_check_xy(View v){
        Intent intent=new Intent(this,map_gps_Activity.class);
        startActivityForResult(intent,1);

    }

    protected  void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);

        // Checks resultCode, not requestCode, so the map screen must finish with result code 1 and
        // put "XY" in its extras. Any other result, such as a cancelled screen returning 0, leaves
        // the field unchanged.
        if (resultCode==1){
            EditText e_baidu=findViewById(R.id.comp_baiduzb);
            Bundle bundle=data.getExtras();
            String xy=bundle.getString("XY");
            e_baidu.setText(xy);
        }
    }


    /**
     * Collects every form value under the same keys handlerdata read, serializes and encodes them,
     * and builds an _id filter from comp_id. It then replaces the parameter lists, overwrites
     * apiurl and starts the save thread. comp_id is filled only after the load has finished.
     */
    public void btn_comp_info_submit(View view){
        TextView ecomp_id=findViewById(R.id.comp_id);
        String comp_id=ecomp_id.getText().toString();
        String json="";
        JSONObject fields=new JSONObject();


        EditText ecomp_name=findViewById(R.id.comp_name);
        putField(fields,"单位名称",ecomp_name.getText());
        EditText ecomp_address=findViewById(R.id.comp_address);
        putField(fields,"注册地址",ecomp_address.getText());

        View view0=findViewById(R.id.comp_faren);
        EditText dvalue=view0.findViewById(R.id.value);
        putField(fields,"法人",dvalue.getText());

        View view1 =findViewById(R.id.comp_phone);
        EditText dvalue1 =view1.findViewById(R.id.value);
        putField(fields,"联系电话",dvalue1.getText());

        View view2=findViewById(R.id.comp_shsxtydm);
        EditText dvalue2 =view2.findViewById(R.id.value);
        putField(fields,"统一社会信用代码",dvalue2.getText());

        View view3=findViewById(R.id.comp_zzjgdm);
        EditText dvalue3 =view3.findViewById(R.id.value);
        putField(fields,"组织机构代码",dvalue3.getText());

        View view4=findViewById(R.id.comp_xkzh);
        EditText dvalue4 =view4.findViewById(R.id.value);
        putField(fields,"许可证号",dvalue4.getText());

        View view5=findViewById(R.id.comp_fzjg);
        EditText dvalue5 =view5.findViewById(R.id.value);
        putField(fields,"发证机关",dvalue5.getText());

        View view6=findViewById(R.id.comp_fzrq);
        EditText dvalue6 =view6.findViewById(R.id.value);
        putField(fields,"发证日期",dvalue6.getText());

        View view7=findViewById(R.id.comp_yxq);
        EditText dvalue7 =view7.findViewById(R.id.value);
        putField(fields,"有效期至",dvalue7.getText());

        View view8=findViewById(R.id.comp_jgdw);
        EditText dvalue8 =view8.findViewById(R.id.value);
        putField(fields,"监管单位",dvalue8.getText());

        View view9=findViewById(R.id.comp_ssqy);
        EditText dvalue9 =view9.findViewById(R.id.value);
        putField(fields,"所属区域",dvalue9.getText());

        View view10=findViewById(R.id.comp_sss);
        EditText dvalue10 =view10.findViewById(R.id.value);
        putField(fields,"所属所",dvalue10.getText());

        View view11=findViewById(R.id.comp_qylx);
        EditText dvalue11 =view11.findViewById(R.id.value);
        putField(fields,"企业类型",dvalue11.getText());

        EditText e_baidu=findViewById(R.id.comp_baiduzb);
        putField(fields,"百度坐标",e_baidu.getText());

        View view12=findViewById(R.id.comp_jydz);
        EditText dvalue13 =view12.findViewById(R.id.value);
        putField(fields,"经营地址",dvalue13.getText());

        View view13=findViewById(R.id.comp_spdz);
        EditText dvalue14 =view13.findViewById(R.id.value);
        putField(fields,"监控地址",dvalue14.getText());

        json=fields.toString();

        // the json parameter is URL-encoded twice
        try {
            // For example, "{" becomes "%7B" after the first pass and "%257B" after the second,
            // because the second pass encodes the "%" sign as "%25".
            json= URLEncoder.encode(URLEncoder.encode(json,"UTF-8"),"UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        JSONObject filter=new JSONObject();
        // Selects the record to update by its _id. Unlike json, this string is handed to TBapi
        // without URL encoding.
        putField(filter,"_id",comp_id);
        String json_filed=filter.toString();
        // Fresh lists are needed because the old ones still hold the three lookup pairs from
        // onCreate; appending to them would send six pairs.
        listpar=new ArrayList();
        listvalue=new ArrayList();

        listpar.add("table_name");
        listpar.add("json");
        listpar.add("json_filed");

        listvalue.add("comp_info");
        listvalue.add(json);
        listvalue.add(json_filed);

        TBapi tbapi=new TBapi();
        apiurl=tbapi.returnTBapi(url,"userAction_table_update_new_ch.action",listpar,listvalue);

        Thread mThread_submit = new Thread(run_save_comp_info);
        mThread_submit.start();


    }

    /**
     * A null value is stored as an empty string, so every key is always present in the JSON sent.
     * A JSONException from put is only printed and that key is skipped.
     */
    private static void putField(JSONObject target,String key,CharSequence value){
        try {
            target.put(key,value==null?"":value.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}

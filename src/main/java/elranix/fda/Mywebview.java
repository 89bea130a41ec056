/*
 * Shows the signed-in user's page in a WebView: at creation it reads the static Loginin._id,
 * passes it to TBapi.returnTBapi as the single "_id" parameter with the base url, and loads the
 * address that comes back.
 */
package elranix.fda;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import api.TBapi;

import java.util.ArrayList;
import java.util.List;

/**
 * Main screen after sign-in: the search entry fragment, and the web page of the signed-in user.
 */
public class Mywebview extends AppCompatActivity {

    private String url = "http://www.sns-service.example/sns_new/";
    List listpar = new ArrayList();
    List listvalue = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mywebview);

        listpar.add("_id");
        // Loginin._id must already hold the user's id when this activity is created, because it is
        // read only here. The tests set it before building the screen.
        listvalue.add(Loginin._id);
        TBapi tbapi = new TBapi();
        WebView webview = findViewById(R.id.webview);
        // With _id "u1", the loaded address is the base url followed by "?_id=u1", as
        // MainScreensTest expects.
        webview.loadUrl(tbapi.returnTBapi(url, "", listpar, listvalue));
    }
}

/*
 * Shows the fragment_canledar layout as a plain screen with no further behaviour.
 */
package elranix.fda;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class riliActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_canledar);
    }

}

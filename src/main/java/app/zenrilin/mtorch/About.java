/*
 * Shows the About screen by inflating the about layout when the activity is created, with no other
 * behaviour.
 */
package app.zenrilin.mtorch;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * About screen: the app's name, version and what it does.
 */
public class About extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
    }
}

/*
 * Builds the whole screen in code, with no layout resource: a vertical column centred on the
 * screen and padded on all four sides by the padding dimension, holding the greeting text above an
 * OK button whose tap finishes the activity.
 */
package telvetro.listenyou;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import free.musicplayer.floatingtube.tubemusic.R;

/**
 * The greeting that MainActivity shows once per process; its button closes it.
 */
public class GreetingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDimension gives pixels as a float for this screen's density; the cast truncates, so
        // 16.8 px becomes 16.
        int padding = (int) getResources().getDimension(R.dimen.padding);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        TextView greeting = new TextView(this);
        greeting.setText(R.string.greeting);
        greeting.setGravity(Gravity.CENTER);
        layout.addView(greeting);
        Button button = new Button(this);
        button.setText(R.string.ok);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(button);
        setContentView(layout);
    }
}

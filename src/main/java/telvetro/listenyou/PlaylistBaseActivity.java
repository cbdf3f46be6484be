/*
 * Base for playlist screens. onCreate sets up the shared layout, the toolbar and the mini player,
 * then calls the subclass hooks in a fixed order: initContent first and configureActionBar last.
 * configureActionBar runs only when an action bar exists and after the back icon is set, so
 * subclasses need not repeat that setup.
 */
package telvetro.listenyou;

import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import free.musicplayer.floatingtube.tubemusic.R;

import telvetro.listenyou.fragments.MiniPlayerFragment;

public abstract class PlaylistBaseActivity extends AppCompatActivity {

    abstract void configureActionBar(ActionBar actionBar);
    /**
     * Runs after the layout is set, so subclasses can find their views, but before
     * configureActionBar.
     */
    abstract void initContent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);

        Toolbar toolbar = findViewById(R.id.toolbar);
        ViewCompat.setElevation(toolbar, getResources().getDimension(R.dimen.app_bar_elevation));
        // The toolbar becomes the action bar here, and getSupportActionBar returns it further
        // down.
        setSupportActionBar(toolbar);

        getSupportFragmentManager().beginTransaction().replace(R.id.fl_mini_player, new MiniPlayerFragment()).commit();

        initContent();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_icon_back_white);
            configureActionBar(actionBar);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity; every other item returns false.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }
}

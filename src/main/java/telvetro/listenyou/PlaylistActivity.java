/*
 * Shows a single playlist's tracks. The action bar names the playlist, and the content frame holds
 * a TrackListFragment built from three intent extras, with a mini player below it.
 */
package telvetro.listenyou;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import free.musicplayer.floatingtube.tubemusic.R;

import telvetro.listenyou.fragments.MiniPlayerFragment;
import telvetro.listenyou.fragments.TrackListFragment;

public class PlaylistActivity extends PlaylistBaseActivity {

    @Override
    void configureActionBar(ActionBar actionBar) {

        actionBar.setTitle(getString(R.string.playlist));
        actionBar.setSubtitle(getIntent().getStringExtra("playlist_name"));

    }

    @Override
    void initContent() {

        Intent intent = getIntent();
        String tracklistType = intent.getStringExtra("tracklist_type");
        String playlistName = intent.getStringExtra("playlist_name");
        String playlistUrl = intent.getStringExtra("playlist_url");
        Fragment fragment = new TrackListFragment();
        Bundle arguments = new Bundle();
        arguments.putString("tracklist_type", tracklistType);
        arguments.putString("playlist_name", playlistName);
        arguments.putString("playlist_url", playlistUrl);
        fragment.setArguments(arguments);

        // Both frames are filled in a single transaction, so the track list and the mini player
        // appear together.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fl_content, fragment)
                .replace(R.id.fl_mini_player, new MiniPlayerFragment())
                .commit();

    }

}

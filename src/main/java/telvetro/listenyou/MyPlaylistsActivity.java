/*
 * Shows the playlists of the signed-in Google account's channel through a PlaylistListFragment,
 * together with a MiniPlayerFragment.
 */
package telvetro.listenyou;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import free.musicplayer.floatingtube.tubemusic.R;

import telvetro.listenyou.fragments.MiniPlayerFragment;
import telvetro.listenyou.fragments.PlaylistListFragment;

public class MyPlaylistsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_playlists);

        ListenYouApplication app = (ListenYouApplication) getApplication();
        Bundle bundle = new Bundle();
        // getGoogleAccount is used without a null check, so an account must already be set on the
        // application. Both strings become arguments that the list fragment receives.
        bundle.putString("channel_id", app.getGoogleAccount().getChannelId());
        bundle.putString("playlists_type", "playlists_channel");

        PlaylistListFragment fragment = new PlaylistListFragment();
        fragment.setArguments(bundle);

        // Both fragments are placed in a single transaction, so they appear together.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentMiniPlayer, new MiniPlayerFragment())
                .replace(R.id.fragmentContent, fragment)
                .commit();
    }
}

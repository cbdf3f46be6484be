/*
 * Shows one YouTube channel passed in the launching intent under extra_youtube_channel. The
 * toolbar shows the channel's title, and a tabbed pager offers the channel's tracks, playlists and
 * a channel list. Every page gets the channel's id under channel_id plus a type string naming
 * which list it should load. A mini player fragment fills its slot at creation, and the toolbar's
 * home item closes the activity.
 */
package telvetro.listenyou;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import free.musicplayer.floatingtube.tubemusic.R;

import java.util.Stack;

import telvetro.listenyou.fragments.MiniPlayerFragment;
import telvetro.listenyou.fragments.PlaylistListFragment;
import telvetro.listenyou.fragments.TrackListFragment;
import telvetro.listenyou.fragments.channels.ChannelChannelListFragment;
import telvetro.listenyou.youtube.YoutubeChannel;

public class YoutubeChannelActivity extends AppCompatActivity {

    private Stack<String> backStack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_channel);

        Toolbar toolbar = findViewById(R.id.toolbar);
        ViewCompat.setElevation(toolbar, getResources().getDimension(R.dimen.app_bar_elevation));
        setSupportActionBar(toolbar);

        final TabLayout tabLayout = findViewById(R.id.tab);
        ViewPager vp = findViewById(R.id.vp);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMiniPlayer, new MiniPlayerFragment()).commit();

        Intent i = getIntent();
        // The extra is required: every later use of channel, including getId in each page, assumes
        // it is non-null.
        final YoutubeChannel channel = (YoutubeChannel) i.getSerializableExtra("extra_youtube_channel");
        Log.e("youtube Channel ", " : "+channel);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(true);

            actionBar.setHomeAsUpIndicator(R.drawable.ic_icon_back_white);

            actionBar.setTitle(getString(R.string.channel));

            actionBar.setSubtitle(channel.getTitle());
        }
        // The order must match the switch positions below: 0 tracks, 1 playlists, 2 channels.
        final String[] titles = new String[] {getString(R.string.tracks), getString(R.string.playlists), getString(R.string.channels)};

        vp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            // Builds a fresh page with its arguments for positions 0..2 and returns null for any
            // other position; only the channel page also gets extra_channels_type.
            @Override
            public Fragment getItem(int position) {
                Fragment fragment = null;
                Bundle bundle;
                switch (position){
                    case 0:
                        Log.e("Call Postions ", " : 0 ");
                         bundle = new Bundle();
                        bundle.putString("tracklist_type", "tracklist_videos_channel");
                        Log.e("Channel Id ", " : "+channel.getId());
                        bundle.putString("channel_id", channel.getId());
                        fragment = new TrackListFragment();
                        fragment.setArguments(bundle);
                        break;
                    case 1:
                        Log.e("Call Postions ", " : 1 ");
                         bundle = new Bundle();
                        bundle.putString("playlists_type", "playlists_channel");
                        bundle.putString("channel_id", channel.getId());
                        fragment = new PlaylistListFragment();
                        fragment.setArguments(bundle);
                        break;
                    case 2:
                        Log.e("Call Postions ", " : 2 ");
                        fragment = new ChannelChannelListFragment();
                        bundle = new Bundle();
                        bundle.putString("extra_channels_type", "type_youtube_channels");
                        bundle.putString("channel_id", channel.getId());
                        fragment.setArguments(bundle);
                        break;
                }
                return fragment;
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        // Tabs read their titles from the adapter, so this follows setAdapter.
        tabLayout.setupWithViewPager(vp);

        backStack = new Stack<>();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's home item is handled; returning false lets every other item fall
        // through to default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return false;
        }
    }
}

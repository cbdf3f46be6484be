/*
 * Hosts the main screen: a toolbar, a bottom navigation bar that swaps track-list and playlists
 * fragments into one container, a mini player, and a side drawer with the Google account, account
 * shortcuts and store links. refreshLoginState redraws the drawer from the application's login
 * state. It runs at creation, after a logout, and whenever LoginActivity broadcasts
 * action_logged_in_google. The drawer shortcuts open channel or playlist screens only while the
 * user is logged in.
 */
package telvetro.listenyou;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import free.musicplayer.floatingtube.tubemusic.R;

import java.io.File;

import telvetro.listenyou.fragments.MiniPlayerFragment;
import telvetro.listenyou.fragments.TrackListFragment;
import telvetro.listenyou.fragments.playlists.PlaylistsFragment;
import telvetro.listenyou.fragments.playlist.PlaylistFragment;
import telvetro.listenyou.helpers.DatabaseHelper;
import telvetro.listenyou.helpers.PlaylistInfo;
import telvetro.listenyou.youtube.YoutubeChannel;

public class MainActivity extends AppCompatActivity {
	BottomNavigationView bottomNavigation;
	ListenYouApplication app;

	DatabaseHelper dataStore;
	private DrawerLayout drawer;
	private Button loginButton;

	private ListView navList;
	private ImageView avatarView;
	private TextView usernameView;

	LinearLayout moreLayout;
	LinearLayout shareLayout;
	LinearLayout rateLayout;

	private PlaylistFragment libraryFragment;
	private PlaylistsFragment playlistsFragment;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so login broadcasts only refresh a
	 * live activity.
	 */
	BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MainActivity.this.refreshLoginState();
		}
	};

	/**
	 * Reads the login state from the application rather than from settings, so it reflects the
	 * in-memory flags that LoginActivity and the logout button set.
	 */
	private void refreshLoginState() {
		if (this.app.isLoggedInGoogle()) {
			this.usernameView.setText(this.app.getGoogleAccount().getName());
			this.loginButton.setText(R.string.logout);
			this.loginButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Logout clears the client session, the in-memory account and flag, the four
					// settings keys written by LoginActivity and the saved logo, then redraws the
					// drawer in the logged-out state.
					MainActivity.this.app.getYoutubeClient().logout();
					MainActivity.this.app.setGoogleAccount(null);
					MainActivity.this.app.setLoggedInGoogle(false);
					MainActivity.this.app.getSettings().edit().putBoolean("sp_logged_in_google", false).
							putString("sp_google_account_name", null).
							putString("sp_google_account_logo_url", null).putString("sp_google_account_channel_id", null).apply();
					new File(getFilesDir().getPath(), "account_logo.jpg").delete();
					refreshLoginState();
				}
			});
			// This is the file LoginActivity downloads before it reports success, so it is
			// expected to exist whenever the logged-in flag is set.
			Bitmap logoImage = BitmapFactory.decodeFile(this.app.getFilesDir() + "/account_logo.jpg");
			RoundedBitmapDrawable avatar = RoundedBitmapDrawableFactory.create(getResources(), logoImage);
			avatar.setCornerRadius(logoImage.getWidth());
			this.avatarView.setImageDrawable(avatar);
			this.avatarView.setVisibility(View.VISIBLE);
			this.usernameView.setVisibility(View.VISIBLE);
			this.navList.setVisibility(View.VISIBLE);
			return;
		}
		// In the logged-out state the button opens LoginActivity, the avatar falls back to the
		// bundled acc_logo image and the shortcut list is hidden.
		this.usernameView.setText(R.string.log_in_youtube);
		this.loginButton.setText(R.string.sign_in);
		this.usernameView.setVisibility(View.INVISIBLE);
		this.loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(MainActivity.this, LoginActivity.class));
			}
		});
		this.loginButton.setVisibility(View.VISIBLE);
		Bitmap logoImage = BitmapFactory.decodeResource(getResources(), R.drawable.acc_logo);
		RoundedBitmapDrawable avatar = RoundedBitmapDrawableFactory.create(getResources(), logoImage);
		avatar.setCornerRadius(logoImage.getWidth());
		this.avatarView.setImageDrawable(avatar);
		this.navList.setVisibility(View.INVISIBLE);
	}

	/**
	 * -1 means nothing is selected; the value is only stored and returned here.
	 */
	private int selectedIndex = -1;

	public void setSelectedIndex(int i) {
		selectedIndex = i;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public PlaylistFragment getLibraryFragment() {
		return this.libraryFragment;
	}

	public PlaylistsFragment getPlaylistsFragment() {
		return this.playlistsFragment;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (ListenYouApplication) getApplication();

		// greetingShown lives only in the application object and is never saved, so the greeting
		// appears once per process start, not once per install. It is launched on top of this
		// activity.
		if (!app.isGreetingShown()) {
			app.setGreetingShown(true);
			startActivity(new Intent(this, GreetingActivity.class));
		}


		setContentView(R.layout.activity_main);

		final Toolbar toolbar = findViewById(R.id.toolbar);
		ViewCompat.setElevation(toolbar, getResources().getDimension(R.dimen.app_bar_elevation));
		setSupportActionBar(toolbar);

		dataStore = app.getLibraryStore();

		// Pan mode keeps the layout size when the keyboard opens and moves the window instead.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		bottomNavigation = findViewById(R.id.btmNav);
		playlistsFragment = new PlaylistsFragment();
		libraryFragment = new PlaylistFragment();

		// The library and current tabs each get a fresh TrackListFragment, told which list to show
		// through the tracklist_type argument. The playlists tab reuses the single
		// PlaylistsFragment created above.
		bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(MenuItem item) {
				switch (item.getItemId()) {
					case R.id.library:
						Fragment libraryList = new TrackListFragment();
						Bundle libraryArguments = new Bundle();
						libraryArguments.putString("tracklist_type", "tracklist_library");
						libraryList.setArguments(libraryArguments);

						getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContent, libraryList).commit();
						toolbar.setTitle(item.getTitle());
						break;

					case R.id.current:
						Fragment currentList = new TrackListFragment();
						Bundle currentArguments = new Bundle();
						currentArguments.putString("tracklist_type", "tracklist_current");
						currentList.setArguments(currentArguments);

						getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContent, currentList).commit();
						toolbar.setTitle(item.getTitle());
						break;

					case R.id.playlists:
						getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContent, MainActivity.this.playlistsFragment).commit();
						toolbar.setTitle(item.getTitle());
						break;
				}

				return true;
			}
		});
		// Set after the listener is attached, so the listener runs and fills the content area with
		// the library on first show.
		bottomNavigation.setSelectedItemId(R.id.library);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.home);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_black_24dp);
		}

		// The mini player has its own container, so it stays in place while the bottom tabs
		// replace the main content.
		getSupportFragmentManager().beginTransaction().replace(R.id.fragmentMiniPlayer, new MiniPlayerFragment()).commit();

		getLayoutInflater().inflate(R.layout.alert_dialog_rate_us_view, new LinearLayout(this), false);
		this.drawer = findViewById(R.id.left_drawer);
		this.usernameView = findViewById(R.id.tvUsername);
		this.navList = findViewById(R.id.lvNavigation);
		this.loginButton = findViewById(R.id.btnLogin);
		this.avatarView = findViewById(R.id.ivLogo);
		this.moreLayout = findViewById(R.id.llMore);
		this.shareLayout = findViewById(R.id.llShare);
		this.rateLayout = findViewById(R.id.llRate);
		this.moreLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// If no app handles the flagged intent, the same address is retried as a plain
				// VIEW intent without the extra flags.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://play.google.com/store/apps/developer?id=Photo+Video+Audio+Editor+Downloader+Free+Apps"));
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				try {
					MainActivity.this.startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/developer?id=Photo+Video+Audio+Editor+Downloader+Free+Apps")));
				}
			}
		});
		this.shareLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				// Shares plain text with a store link built from this app's own package name,
				// offered through a chooser.
				sendIntent.setType("text/*");
				sendIntent.putExtra(Intent.EXTRA_TEXT, "Download Free Music For YouTube from playStore at \n\nhttp://play.google.com/store/apps/details?id=" + MainActivity.this.getPackageName());
				MainActivity.this.startActivity(Intent.createChooser(sendIntent, "Share App"));
			}
		});
		this.rateLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A market: URI needs a store app to handle it; without one, the catch opens the
				// web page for the same package.
				Intent goToMarket = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + MainActivity.this.getApplicationContext().getPackageName()));
				goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				try {
					MainActivity.this.startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://play.google.com/store/apps/details?id=" + MainActivity.this.getApplicationContext().getPackageName())));
				}
			}
		});
		// Called only after all the drawer views are looked up, because it writes to them.
		this.refreshLoginState();
		this.registerReceiver(this.loginReceiver, new IntentFilter("action_logged_in_google"));
		// The order matters: the click handler below maps positions 0 to 3 to these four
		// entries.
		final String[] navListItems = new String[]{getString(R.string.my_channel), getString(R.string.liked_videos), getString(R.string.watch_later), getString(R.string.my_playlists)};
		this.navList.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, navListItems));
		this.navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// Every case returns, so the toast at the end is reached only when the user is not
				// logged in.
				if (MainActivity.this.app.isLoggedInGoogle()) {
					Intent playlist;
					PlaylistInfo pi;
					switch (position) {
						case 0:
						case 3:
							// A null channel id, as restored from settings when none was saved,
							// stops here with a toast instead of opening the channel screen or
							// its playlists.
							if (MainActivity.this.app.getGoogleAccount().getChannelId() == null) {
								Toast.makeText(MainActivity.this, R.string.no_youtube_channel, Toast.LENGTH_SHORT).show();
								return;
							}
							if (position == 3) {
								MainActivity.this.startActivity(new Intent(MainActivity.this, MyPlaylistsActivity.class));
								return;
							}
							Intent channelIntent = new Intent(MainActivity.this, YoutubeChannelActivity.class);
							channelIntent.putExtra(
									"extra_youtube_channel", YoutubeChannel.builder().id(
											MainActivity.this.app.getGoogleAccount().getChannelId()).title(
											MainActivity.this.app.getGoogleAccount().getName()).build());
							MainActivity.this.startActivity(channelIntent);
							return;
						case 1:
							// Liked videos and watch later both open PlaylistActivity as a YouTube
							// playlist. Liked videos uses a fixed page address, while watch later
							// builds its address through PlaylistInfo.playlistUrl.
							playlist = new Intent(MainActivity.this, PlaylistActivity.class);
							pi = new PlaylistInfo(navListItems[1], null, null);
							playlist.putExtra("tracklist_type", "tracklist_youtube_playlist");
							playlist.putExtra("playlist_name", pi.getTitle());
							playlist.putExtra("playlist_url", "https://www.youtube.com/my_liked_videos");
							MainActivity.this.startActivity(playlist);
							return;
						case 2:
							playlist = new Intent(MainActivity.this, PlaylistActivity.class);
							pi = new PlaylistInfo(navListItems[2], "WL", null);
							playlist.putExtra("tracklist_type", "tracklist_youtube_playlist");
							playlist.putExtra("playlist_name", pi.getTitle());
							playlist.putExtra("playlist_url", PlaylistInfo.playlistUrl(pi.getId()));
							MainActivity.this.startActivity(playlist);
							return;
						default:
							return;
					}
				}
				Toast.makeText(MainActivity.this, R.string.log_in_youtube, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The inflated menu supplies the search and settings items handled in
		// onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.menu_action_bar, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate, so the receiver does not outlive the activity.
		this.unregisterReceiver(this.loginReceiver);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// Handled items return true; any other id returns false so the framework can pass it on.
		switch (item.getItemId()) {
			case android.R.id.home:
				this.drawer.openDrawer(GravityCompat.START);
				result = true;
				break;
			case R.id.action_search:
				startActivity(new Intent(this, SearchActivity.class));
				result = true;
				break;
			case R.id.action_bar_settings:
				startActivity(new Intent(this, SettingsActivity.class));
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}
}

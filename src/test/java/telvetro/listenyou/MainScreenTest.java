/*
 * Checks MainActivity's first start and its drawer while signed out. Started activities are read
 * with getNextStartedActivity(), which removes each intent it returns, so earlier intents are
 * taken first to keep later checks to the action under test.
 */
package telvetro.listenyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import free.musicplayer.floatingtube.tubemusic.R;

/**
 * Jobs 1 and 2: the start and the drawer while signed out
 */
public class MainScreenTest extends AppTestCase {

    @Test
    public void startShowsTheLibraryTabAndTheGreetingOncePerProcess() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The greeting's start is checked only after waitFor has run.
        waitFor(() -> true);
        assertEquals(GreetingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        BottomNavigationView navigation = main.findViewById(R.id.btmNav);
        assertEquals(R.id.library, navigation.getSelectedItemId());
        assertEquals(View.VISIBLE, main.findViewById(R.id.vEmpty).getVisibility());
        assertEquals("No tracks in the library", text(main.findViewById(R.id.vEmpty), R.id.tvEmpty));
        assertEquals(View.GONE, main.findViewById(R.id.ll_mini_player).getVisibility());
        assertEquals("Home", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());

        // A second MainActivity in the same process must start nothing.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void signedOutDrawerOffersSignInAndItsRowsStartTheirIntents() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The greeting intent is taken here so that only the drawer's intents remain.
        shadowOf(main).getNextStartedActivity();
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        DrawerLayout drawer = main.findViewById(R.id.left_drawer);
        animate(main.getWindow().getDecorView());
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        assertEquals("Sign in", text(main.findViewById(R.id.left_drawer), R.id.btnLogin));
        assertNotNull(((android.widget.ImageView) main.findViewById(R.id.ivLogo)).getDrawable());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.lvNavigation).getVisibility());

        ListView shortcuts = main.findViewById(R.id.lvNavigation);
        // The shortcut list is invisible while signed out, but a click on a row still gives the
        // sign-in toast.
        shortcuts.performItemClick(null, 1, 1);
        assertEquals("Log in to YouTube", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.btnLogin).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.llMore).performClick();
        Intent more = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertTrue(more.getDataString().startsWith("https://play.google.com/store/apps/developer?id="));

        main.findViewById(R.id.llShare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=free.musicplayer.floatingtube.tubemusic"));

        // a device with a browser and no store app: the rate row falls back to the store's web page
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // Registers an activity for http VIEW intents and turns on activity checks, so a start
        // that no activity can handle fails. The rate row must then open the store's http page.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(app).checkActivities(true);
        main.findViewById(R.id.llRate).performClick();
        assertEquals("http://play.google.com/store/apps/details?id=free.musicplayer.floatingtube.tubemusic",
                shadowOf(main).getNextStartedActivity().getDataString());
    }
}

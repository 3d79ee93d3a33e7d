/*
 * Tests the drawer menu, the help screen, the settings round trip and the exit and menu-key items.
 * The drawer is driven through the home item and its rows, and its slide is advanced by hand until
 * it settles. Each row's current-screen marker is read from the row views. The settings screen is
 * built from the captured intent, and its result is handed back to show that a changed address
 * makes the search screen restart itself.
 */
package ru.ixleno.eRSL.activities;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import ru.ixleno.eRSL.R;
import ru.ixleno.eRSL.Stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuSettingsTest {
    @Rule
    public final Stubs stubs = new Stubs();

    /** Whether the drawer row at position shows the current-screen marker */
    private static boolean marked(BaseSlidingActivity activity, int position) {
        // Waits for all three drawer rows to be laid out before looking at one; the check fails
        // with a timeout if the count differs.
        ListView menu = (ListView) activity.findViewById(R.id.main_menu_list);
        Stubs.waitFor(() -> menu.getChildCount() == 3);
        return menu.getChildAt(position).findViewById(R.id.selected_menu_item_image_view).getVisibility() == View.VISIBLE;
    }

    /** Draws frames of the drawer's slide until it is open or closed */
    private static void waitForDrawer(BaseSlidingActivity activity, boolean open) {
        Stubs.waitFor(() -> {
            // DrawerLayout advances its slide in computeScroll, which drawing would normally call;
            // calling it on each poll moves the drawer until it settles open or closed.
            activity.drawerLayout.computeScroll();
            return activity.drawerLayout.isDrawerOpen(activity.slidingMenuFragment) == open;
        });
    }

    @Test
    public void homeButtonTogglesDrawerAndRowsSwitchScreens() {
        SearchActivity activity = Stubs.launchSearch();
        // The home item toggles the drawer: it opens here, closes on the next press and opens
        // again on the third.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        waitForDrawer(activity, true);
        assertTrue(marked(activity, 0));
        assertFalse(marked(activity, 1));

        ListView menu = (ListView) activity.findViewById(R.id.main_menu_list);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        waitForDrawer(activity, false);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        waitForDrawer(activity, true);
        // Tapping the current screen's own row only closes the drawer; the activity keeps running.
        menu.performItemClick(menu.getChildAt(0), 0, 0);
        waitForDrawer(activity, false);
        assertFalse(activity.isFinishing());

        // Tapping another screen's row finishes this one and starts FavoriteActivity, whose own
        // row is marked.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        assertTrue(activity.isFinishing());
        Intent favorites = shadowOf(activity).getNextStartedActivity();
        assertEquals(FavoriteActivity.class.getName(), favorites.getComponent().getClassName());
        FavoriteActivity favoriteActivity = Robolectric.buildActivity(FavoriteActivity.class, favorites).setup().get();
        assertTrue(marked(favoriteActivity, 1));
    }

    @Test
    public void helpScreenShowsHelpTextAndMarksItsRow() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(marked(activity, 2));
        ListView menu = (ListView) activity.findViewById(R.id.main_menu_list);
        // As on the search screen, tapping the help screen's own row leaves it open.
        menu.performItemClick(menu.getChildAt(2), 2, 2);
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.help_text), ((TextView) activity.findViewById(R.id.help_text_view)).getText().toString());
    }

    @Test
    public void changedSettingRestartsScreenWithNewAddress() {
        SearchActivity activity = Stubs.launchSearch();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings_item));
        // Settings are started for a result, which is how the change is reported back.
        Intent settingsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PreferenceAppActivity.class.getName(), settingsIntent.getComponent().getClassName());

        PreferenceAppActivity settings = Robolectric.buildActivity(PreferenceAppActivity.class, settingsIntent).setup().get();
        ((EditTextPreference) settings.findPreference(PreferenceAppActivity.SEARCH_SERVICE_URL)).setText(stubs.server.searchUrl() + "v2/");
        settings.finish();
        // Handing the result back is what triggers the check for changed addresses.
        shadowOf(activity).receiveResult(settingsIntent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

        // A changed address makes the search screen finish and start itself again, so the new URL
        // is read on creation.
        assertTrue(activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        SearchActivity restarted = Robolectric.buildActivity(SearchActivity.class, restart).setup().get();
        // The restarted screen holds the edited search address, with the suffix appended.
        assertEquals(stubs.server.searchUrl() + "v2/", restarted.SEARCH_SERVICE_URL);
    }

    @Test
    public void exitItemClosesAndMenuKeyOpensSubmenu() {
        SearchActivity activity = Stubs.launchSearch();
        // The menu key opens a popup window rather than the options menu.
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertNotNull(shadowOf(activity.getApplication()).getLatestPopupWindow());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_exit_item));
        assertTrue(activity.isFinishing());
    }
}

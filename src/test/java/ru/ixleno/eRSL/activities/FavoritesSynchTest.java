/*
 * Tests favourites synchronisation for one signed-in user on the StubServer. Separate devices are
 * imitated by swapping the app's database file and its lastSynchFavorites preference, where "0"
 * means never synchronised. Synchronisation is started from the favourites screen's menu item, and
 * completion is detected when that item is enabled again. Background runs of FavoritesSynchService
 * are covered, as are sign-out on a refused token and plain error toasts.
 */
package ru.ixleno.eRSL.activities;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import ru.ixleno.eRSL.R;
import ru.ixleno.eRSL.Stubs;
import ru.ixleno.eRSL.db.DBHelper;
import ru.ixleno.eRSL.db.FavoriteDAO;
import ru.ixleno.eRSL.libraries.User;
import ru.ixleno.eRSL.models.FindedRecord;
import ru.ixleno.eRSL.services.FavoritesSynchService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FavoritesSynchTest {
    @Rule
    public final Stubs stubs = new Stubs();
    private final Application app = RuntimeEnvironment.getApplication();

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Signs in and stars the first n records found for query, from the search screen */
    private List<FindedRecord> signInAndStar(String query, int n) {
        SearchActivity search = Stubs.launchSearch();
        Stubs.signIn(search, "secret");
        ListView results = Stubs.search(search, query);
        Stubs.waitFor(() -> results.getChildCount() > n);
        for (int i = 1; i <= n; i++) {
            results.getChildAt(i).findViewById(R.id.findedRecordAddToFavoriteImageButton).performClick();
        }
        // Returns the favourites as stored in the database after the stars were tapped, so callers
        // use the stored IDs.
        return new FavoriteDAO(app).getDocs();
    }

    /** Taps the favorites screen's synch item and waits until it is enabled again */
    private static FavoriteActivity synch() {
        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        activity.onOptionsItemSelected(activity.favoritesSynchMenuItem);
        // The synch item stays disabled while a synch runs, so its re-enabling marks the end.
        Stubs.waitFor(() -> activity.favoritesSynchMenuItem.isEnabled());
        return activity;
    }

    /** Another device of the same user: its own database and last synch time */
    private void switchDevice(File keepDatabase, File restoreDatabase, String lastSynch) throws Exception {
        File database = app.getDatabasePath(DBHelper.DB_NAME);
        // Keeps a copy of the current device's database before it is deleted.
        Files.copy(database.toPath(), keepDatabase.toPath(), StandardCopyOption.REPLACE_EXISTING);
        app.deleteDatabase(DBHelper.DB_NAME);
        // A null restoreDatabase leaves no database, as on a fresh device; otherwise the other
        // device's saved copy is put back.
        if (restoreDatabase != null) Files.copy(restoreDatabase.toPath(), database.toPath());
        preferences().edit().putString("lastSynchFavorites", lastSynch).commit();
    }

    @Test
    public void synchExchangesAdditionsRemovalsAndPagesBetweenDevices() throws Exception {
        List<FindedRecord> docs = signInAndStar("толстой", 2);
        // Adds a page mark to the first favourite, so page records also travel through the synch.
        new FavoriteDAO(app).addDocFavoritePage(docs.get(0).docStorageId, 4);
        FavoriteActivity first = synch();
        assertEquals(first.getString(R.string.favorites_synch_end), ShadowToast.getTextOfLatestToast());
        String firstLastSynch = preferences().getString("lastSynchFavorites", "0");
        // After a synch, the stored time is no longer the default "0".
        assertFalse(firstLastSynch.equals("0"));
        assertFalse(((TextView) first.findViewById(R.id.favorites_results_synch_last_date)).getText().toString().endsWith("никогда"));
        // No local events are newer than the last synch, so nothing is left to send.
        assertEquals(0, new FavoriteDAO(app).getLastEvents(firstLastSynch).length());

        File firstDevice = File.createTempFile("first", ".db");
        File secondDevice = File.createTempFile("second", ".db");
        // A fresh device that has never synchronised must receive both favourites and the page
        // mark from the server.
        switchDevice(firstDevice, null, "0");
        FavoriteActivity second = synch();
        assertEquals(2, second.favoriteRecordsList.size());
        assertTrue(new FavoriteDAO(app).isPageInFavorites(docs.get(0).docStorageId, 5));

        Thread.sleep(1100); // events are timed in seconds, after the last synch
        // Deleting on the second device creates a removal event, which the next synch sends.
        new FavoriteDAO(app).deleteDoc(docs.get(1).docStorageId);
        synch();
        // Back on the first device, with its database and last synch time as they were, the
        // removal has to arrive through the synch.
        switchDevice(secondDevice, firstDevice, firstLastSynch);
        FavoriteActivity back = synch();
        assertEquals(1, back.favoriteRecordsList.size());
        assertEquals(docs.get(0).docStorageId, back.favoriteRecordsList.get(0).docStorageId);
    }

    @Test
    public void signedOutSynchOnlyAsksToSignIn() {
        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        activity.onOptionsItemSelected(activity.favoritesSynchMenuItem);
        assertEquals(activity.getString(R.string.favorites_synch_auth_toast), ShadowToast.getTextOfLatestToast());
        // Signed out, the synch only shows the toast, and the last synch time stays "0".
        assertEquals("0", preferences().getString("lastSynchFavorites", "0"));
    }

    @Test
    public void refusedTokenSignsOutAndOtherErrorsOnlyTell() throws Exception {
        signInAndStar("толстой", 1);
        HttpURLConnection connection = (HttpURLConnection) new URL(new User(app).getUserInfo().ticketGrantingTicketUrl).openConnection();
        // A DELETE on the ticket-granting ticket URL makes the server refuse the stored token
        // afterwards.
        connection.setRequestMethod("DELETE");
        assertEquals(200, connection.getResponseCode());

        FavoriteActivity activity = synch();
        assertEquals(activity.getString(R.string.favorites_synch_old_token), ShadowToast.getTextOfLatestToast());
        assertFalse(new User(app).isLoggedIn());
        // A refused token signs the user out, and the drawer shows its login button again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_login_button).getVisibility());

        Stubs.signIn(activity, "secret");
        // With the server stopped, the synch fails for another reason; it shows the general error
        // and keeps the user signed in.
        stubs.server.stop();
        activity.onOptionsItemSelected(activity.favoritesSynchMenuItem);
        Stubs.waitFor(() -> activity.favoritesSynchMenuItem.isEnabled());
        assertEquals(activity.getString(R.string.favorites_synch_error), ShadowToast.getTextOfLatestToast());
        assertTrue(new User(app).isLoggedIn());
    }

    @Test
    public void serviceSynchronisesInTheBackground() throws Exception {
        String docStorageId = signInAndStar("толстой", 1).get(0).docStorageId;
        // startCommand takes flags 0 and start id 1; the first run is seen when the last synch
        // time changes from "0".
        ServiceController<FavoritesSynchService> service = Robolectric.buildService(FavoritesSynchService.class).create().startCommand(0, 1);
        Stubs.waitFor(() -> !preferences().getString("lastSynchFavorites", "0").equals("0"));
        // started again while it runs (the search screen starts it on each creation): no second timer
        preferences().edit().putString("lastSynchFavorites", "0").commit();
        service.startCommand(0, 2);
        Stubs.idleFor(1500);
        // After 1.5 seconds the value is still "0", so the second start added no timer.
        assertEquals("0", preferences().getString("lastSynchFavorites", "0"));
        service.destroy();

        switchDevice(File.createTempFile("first", ".db"), null, "0");
        assertFalse(new FavoriteDAO(app).isDocInFavorites(docStorageId));
        service = Robolectric.buildService(FavoritesSynchService.class).create().startCommand(0, 1);
        // On a fresh device, the service alone fetches the favourite from the server, with no
        // screen involved.
        Stubs.waitFor(() -> new FavoriteDAO(app).isDocInFavorites(docStorageId));
        service.destroy();
    }
}

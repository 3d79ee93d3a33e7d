/*
 * Tests favourites: the star on search-result rows, the description screen and its dialog form on
 * wide screens, and the favourites list with its ordering and removal. The database is checked
 * directly through FavoriteDAO, while the star's shown state is read from the drawable resource it
 * was created from. Activities are not chained under Robolectric, so each test takes the intent a
 * screen started from its shadow, builds that activity itself, and hands the result back with
 * receiveResult. The Stubs rule supplies the server for searches.
 */
package ru.ixleno.eRSL.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ru.ixleno.eRSL.R;
import ru.ixleno.eRSL.Stubs;
import ru.ixleno.eRSL.db.DBHelper;
import ru.ixleno.eRSL.db.FavoriteDAO;
import ru.ixleno.eRSL.fragments.DescriptionDocFragment;
import ru.ixleno.eRSL.libraries.User;
import ru.ixleno.eRSL.models.FindedRecord;
import ru.ixleno.eRSL.models.UserInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DescriptionFavoritesTest {
    @Rule
    public final Stubs stubs = new Stubs();

    /**
     * Reports what the row shows, not what the database holds: true only when the star's drawable
     * was created from the highlighted resource.
     */
    private static boolean starred(View row) {
        ImageButton star = (ImageButton) row.findViewById(R.id.findedRecordAddToFavoriteImageButton);
        return shadowOf(star.getDrawable()).getCreatedFromResId() == R.drawable.add_doc_to_favorite_highlight;
    }

    /**
     * Opens a DAO for each check and closes its connection before returning, so checks leave no
     * connection open between steps.
     */
    private static boolean isFavorite(android.content.Context context, String docStorageId) {
        FavoriteDAO favoriteDAO = new FavoriteDAO(context);
        boolean favorite = favoriteDAO.isDocInFavorites(docStorageId);
        favoriteDAO.closeConnection();
        return favorite;
    }

    /** Stars the first n records found for query from the search screen's rows; returns them */
    private static List<FindedRecord> starFound(SearchActivity activity, String query, int n) throws InterruptedException {
        ListView results = Stubs.search(activity, query);
        // Rows used are positions 1 to n, so more than n children must be laid out; for n = 3, at
        // least four.
        Stubs.waitFor(() -> results.getChildCount() > n);
        List<FindedRecord> records = new ArrayList<FindedRecord>();
        for (int i = 1; i <= n; i++) {
            results.getChildAt(i).findViewById(R.id.findedRecordAddToFavoriteImageButton).performClick();
            // Takes the record from the same adapter position as the clicked row, so the returned
            // list matches what was starred, in click order.
            records.add((FindedRecord) results.getItemAtPosition(i));
            Thread.sleep(5); // favorites are listed by change time, in milliseconds
        }
        return records;
    }

    @Test
    public void rowStarTogglesFavoriteAndKeepsItWhenRowsAreRebound() throws Exception {
        SearchActivity activity = Stubs.launchSearch();
        FindedRecord record = starFound(activity, "толстой", 1).get(0);
        assertTrue(isFavorite(activity, record.docStorageId));
        ListView results = (ListView) activity.findViewById(R.id.list_search_results);
        // getView with a null convertView builds a fresh row, so the star shown comes from the
        // adapter's binding and not from the clicked view.
        assertTrue(starred(results.getAdapter().getView(1, null, results)));

        // A second tap on the same row's star removes the favourite; both the database and a
        // freshly bound row must reflect it.
        results.getChildAt(1).findViewById(R.id.findedRecordAddToFavoriteImageButton).performClick();
        assertFalse(isFavorite(activity, record.docStorageId));
        assertFalse(starred(results.getAdapter().getView(1, null, results)));
    }

    @Test
    public void descriptionShowsRecordAndItsStarReachesTheResultsRow() {
        SearchActivity activity = Stubs.launchSearch();
        ListView results = Stubs.search(activity, "глава химии");
        Stubs.waitFor(() -> results.getChildCount() > 1);
        // On a normal-width screen, tapping a result starts the description activity for a result
        // instead of showing a dialog.
        results.performItemClick(results.getChildAt(1), 1, 1);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<DescriptionDocActivity> controller = Robolectric.buildActivity(DescriptionDocActivity.class, intent).setup();
        DescriptionDocActivity description = controller.get();
        FindedRecord record = (FindedRecord) results.getItemAtPosition(1);
        assertEquals(record.authorInfo, ((TextView) description.findViewById(R.id.findedRecordRowAuthorTextView)).getText().toString());
        // The date line is the record's fdate with a fixed label prefix.
        assertEquals("Оцифрован: " + record.fdate, ((TextView) description.findViewById(R.id.findedRecordRowDateAddedTextView)).getText().toString());
        assertTrue(((TextView) description.findViewById(R.id.recordSnippetTextView)).getText().toString().contains("стр. 1 - Глава 1"));

        description = controller.recreate().get(); // the screen turned
        description.findViewById(R.id.findedRecordAddToFavoriteImageButton).performClick();
        // The check runs after recreate, so the star still has to reach the database once the
        // screen has been rebuilt.
        assertTrue(isFavorite(activity, record.docStorageId));
        description.finish();
        // Delivers the finished description's result to the search screen as Android would; only
        // then can the results row pick up the new star.
        shadowOf(activity).receiveResult(intent, shadowOf(description).getResultCode(), shadowOf(description).getResultIntent());
        assertTrue(starred(results.getAdapter().getView(1, null, results)));
    }

    @Test
    public void readButtonFollowsPermissionAndSignIn() {
        // Cases are read column-wise: permission 1 signed out is hidden, 2 and 3 signed out are
        // readable, 4 signed out is hidden, and 4 signed in is readable.
        int[] permissions = {1, 2, 3, 4, 4};
        boolean[] signedIn = {false, false, false, false, true};
        boolean[] readable = {false, true, true, false, true};
        for (int i = 0; i < permissions.length; i++) {
            // Saved user info stays stored, so only the last case, the single signed-in one, may
            // come after it.
            if (signedIn[i]) {
                UserInfo userInfo = new UserInfo();
                userInfo.uid = "u1001";
                new User(RuntimeEnvironment.getApplication()).saveUserInfo(userInfo);
            }
            FindedRecord record = new FindedRecord();
            record.docStorageId = "id" + i;
            record.authorInfo = record.mainInfo = record.otherInfo = "x";
            record.cardUrl = "http://127.0.0.1:1/doc/id" + i;
            record.permission = permissions[i];
            // The description screen receives its record as a JSON string under the "record"
            // extra.
            Intent intent = new Intent().putExtra("record", new Gson().toJson(record));
            DescriptionDocActivity description = Robolectric.buildActivity(DescriptionDocActivity.class, intent).setup().get();
            // The permission in the message tells which of the five cases failed.
            assertEquals("permission " + permissions[i], readable[i] ? View.VISIBLE : View.GONE,
                    description.findViewById(R.id.read_doc_button).getVisibility());
        }
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void dualViewDescriptionDialogStarReachesTheResultsRow() {
        SearchActivity activity = Stubs.launchSearch();
        ListView results = Stubs.search(activity, "толстой");
        Stubs.waitFor(() -> results.getChildCount() > 1);
        results.performItemClick(results.getChildAt(1), 1, 1);
        // Runs the pending fragment transaction so the dialog can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DescriptionDocFragment dialog = (DescriptionDocFragment) activity.getSupportFragmentManager().findFragmentByTag("descriptionDocFragment");
        dialog.getView().findViewById(R.id.findedRecordAddToFavoriteImageButton).performClick();
        dialog.getDialog().cancel();
        // Lets the cancel callback run before the results row is rebound and checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(starred(results.getAdapter().getView(1, null, results)));
    }

    @Test
    public void favoritesListNewestFirstAndRemoveAsksFirst() throws Exception {
        // With the table dropped, reading favourites fails, and the screen is expected to show the
        // error toast and the empty text.
        new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("DROP TABLE " + DBHelper.DB_FAVORITES_TABLE);
        FavoriteActivity unreadable = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        assertEquals(unreadable.getString(R.string.get_favorite_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, unreadable.findViewById(R.id.favoriteEmptyTextView).getVisibility());
        // Deleting the database file lets DBHelper create the table again for the following steps.
        RuntimeEnvironment.getApplication().deleteDatabase(DBHelper.DB_NAME);

        FavoriteActivity empty = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.favoriteEmptyTextView).getVisibility());

        List<FindedRecord> added = starFound(Stubs.launchSearch(), "толстой", 3);
        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        // Newest first: the third starred record heads the list and the first starred one ends it.
        assertEquals(added.get(2).docStorageId, activity.favoriteRecordsList.get(0).docStorageId);
        assertEquals(added.get(0).docStorageId, activity.favoriteRecordsList.get(2).docStorageId);
        TextView count = (TextView) activity.findViewById(R.id.favorites_results_text_view);
        assertEquals("Документов в избранном: 3", count.getText().toString());

        ListView list = (ListView) activity.findViewById(R.id.list_favorites_docs);
        Stubs.waitFor(() -> list.getChildCount() > 2);
        // Child 2 holds the newest favourite, added.get(2), as the assertion below shows, so the
        // list's entries start at child 2.
        list.getChildAt(2).findViewById(R.id.favoriteRecordRemove).performClick();
        // Removal only happens once the confirmation dialog's positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(isFavorite(activity, added.get(2).docStorageId));
        // Both the list in memory and the count text drop from three to two.
        assertEquals(2, activity.favoriteRecordsList.size());
        assertEquals("Документов в избранном: 2", count.getText().toString());
    }

    @Test
    public void unfavouritedInDescriptionLeavesTheListAloneOfOthers() throws Exception {
        List<FindedRecord> added = starFound(Stubs.launchSearch(), "толстой", 3);
        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.list_favorites_docs);
        Stubs.waitFor(() -> list.getChildCount() > 3);
        // Child 3 is the second newest favourite, added.get(1), which is unstarred in the
        // description screen.
        list.performItemClick(list.getChildAt(3), 3, 3);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        DescriptionDocActivity description = Robolectric.buildActivity(DescriptionDocActivity.class, intent).setup().get();
        description.findViewById(R.id.findedRecordAddToFavoriteImageButton).performClick();
        description.finish();
        shadowOf(activity).receiveResult(intent, shadowOf(description).getResultCode(), shadowOf(description).getResultIntent());

        // Only the unstarred record leaves the list; the other two keep their newest-first order.
        assertEquals(2, activity.favoriteRecordsList.size());
        assertEquals(added.get(2).docStorageId, activity.favoriteRecordsList.get(0).docStorageId);
        assertEquals(added.get(0).docStorageId, activity.favoriteRecordsList.get(1).docStorageId);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void dualViewShowsRecordBesideListAndMovesToNeighbour() throws Exception {
        List<FindedRecord> added = starFound(Stubs.launchSearch(), "толстой", 3);
        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        assertTrue(activity.isDualPane);
        shadowOf(Looper.getMainLooper()).idle();
        // On opening, the wide layout shows the newest favourite in favoriteRecordLayout beside
        // the list.
        DescriptionDocFragment beside = (DescriptionDocFragment) activity.getSupportFragmentManager().findFragmentById(R.id.favoriteRecordLayout);
        assertEquals(added.get(2).mainInfo, ((TextView) beside.getView().findViewById(R.id.findedRecordRowMainInfoTextView)).getText().toString());

        ListView list = (ListView) activity.findViewById(R.id.list_favorites_docs);
        Stubs.waitFor(() -> list.getChildCount() > 2);
        list.getChildAt(2).findViewById(R.id.favoriteRecordRemove).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is looked up again because removing the record shown replaces it; its
        // neighbour, added.get(1), is shown next.
        beside = (DescriptionDocFragment) activity.getSupportFragmentManager().findFragmentById(R.id.favoriteRecordLayout);
        assertEquals(added.get(1).mainInfo, ((TextView) beside.getView().findViewById(R.id.findedRecordRowMainInfoTextView)).getText().toString());
    }
}

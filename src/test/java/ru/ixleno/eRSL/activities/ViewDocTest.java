/*
 * Robolectric tests of the document viewer, reached as a user reaches it. The path is: search,
 * open the first record's description, optionally star it, press read, then build ViewDocActivity
 * from the intent that press started. The tests check page turning, the shorter page count of a
 * limited record, and the refusal message for a restricted document opened without a live token.
 * They also check that a starred document reopens at its last page with its bookmarks stored.
 */
package ru.ixleno.eRSL.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import ru.ixleno.eRSL.R;
import ru.ixleno.eRSL.Stubs;
import ru.ixleno.eRSL.db.FavoriteDAO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewDocTest {
    @Rule
    public final Stubs stubs = new Stubs();

    /** Opens the description of the first record found for query, optionally stars it, and taps its read button */
    private static Intent readIntent(String query, boolean favorite) {
        SearchActivity search = Stubs.launchSearch();
        ListView results = Stubs.search(search, query);
        // The click below needs a real child view, so the test waits until the list has laid out a
        // row after the header.
        Stubs.waitFor(() -> results.getChildCount() > 1);
        results.performItemClick(results.getChildAt(1), 1, 1);
        // The description screen is started for a result; the test builds it from the captured
        // intent.
        Intent intent = shadowOf(search).getNextStartedActivityForResult().intent;
        DescriptionDocActivity description = Robolectric.buildActivity(DescriptionDocActivity.class, intent).setup().get();
        if (favorite) description.findViewById(R.id.findedRecordAddToFavoriteImageButton).performClick();
        description.findViewById(R.id.read_doc_button).performClick();
        return shadowOf(description).getNextStartedActivity();
    }

    private static ViewDocActivity open(Intent intent) {
        ViewDocActivity viewer = Robolectric.buildActivity(ViewDocActivity.class, intent).setup().get();
        // Waiting for either panel lets the same helper serve both a loaded document and a
        // refusal.
        Stubs.waitFor(() -> viewer.findViewById(R.id.view_doc_controls).getVisibility() == View.VISIBLE
                || viewer.findViewById(R.id.view_doc_error).getVisibility() == View.VISIBLE);
        return viewer;
    }

    private static String pageNumber(ViewDocActivity viewer) {
        return ((TextView) viewer.findViewById(R.id.view_doc_page_number)).getText().toString();
    }

    @Test
    public void viewerTurnsPagesOrShowsRefusal() {
        ViewDocActivity viewer = open(readIntent("война мир", false));
        // The viewer opens at page 1 of 4, where previous is disabled.
        assertEquals("1 / 4", pageNumber(viewer));
        assertFalse(viewer.findViewById(R.id.view_doc_previous).isEnabled());
        Stubs.waitFor(() -> ((ImageView) viewer.findViewById(R.id.view_doc_page_image)).getDrawable() != null);
        viewer.findViewById(R.id.view_doc_next).performClick();
        viewer.findViewById(R.id.view_doc_next).performClick();
        viewer.findViewById(R.id.view_doc_previous).performClick();
        assertEquals("2 / 4", pageNumber(viewer));
        // A document that is not starred hides the bookmark button.
        assertEquals(View.GONE, viewer.findViewById(R.id.view_doc_bookmark).getVisibility());

        // a limited record shows only its first pages
        assertEquals("1 / 3", pageNumber(open(readIntent("преступление", false))));
    }

    @Test
    public void restrictedDocumentWithoutLiveTokenShowsServiceMessage() {
        // The record is written by hand with permission 4 and nobody signed in, so no live token
        // goes with the requests.
        Intent intent = new Intent().putExtra("record", "{\"docStorageId\":\"01000000003\",\"cardUrl\":\""
                + stubs.server.searchUrl().replace("/api/", "/doc/01000000003") + "\",\"permission\":4}");
        ViewDocActivity viewer = open(intent);
        assertEquals("Документ доступен только авторизованным пользователям",
                ((TextView) viewer.findViewById(R.id.view_doc_error)).getText().toString());
        assertEquals(View.GONE, viewer.findViewById(R.id.view_doc_controls).getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void favoriteReopensAtLastPageAndKeepsBookmarks() {
        Intent intent = readIntent("война мир", true);
        ViewDocActivity viewer = open(intent);
        // The viewer goes to page 2, bookmarks it, then moves on to page 3, the page the reopened
        // viewer must start on.
        viewer.findViewById(R.id.view_doc_next).performClick();
        viewer.findViewById(R.id.view_doc_bookmark).performClick();
        viewer.findViewById(R.id.view_doc_next).performClick();

        ViewDocActivity again = open(intent);
        assertEquals("3 / 4", pageNumber(again));
        // on a phone's width every control shows: the page number gets room and the bookmarks button stays on screen
        shadowOf(Looper.getMainLooper()).idle();
        View bookmarks = again.findViewById(R.id.view_doc_bookmarks);
        int[] location = new int[2];
        bookmarks.getLocationOnScreen(location);
        assertTrue(again.findViewById(R.id.view_doc_page_number).getWidth() > 0);
        assertTrue(location[0] + bookmarks.getWidth() <= again.getResources().getDisplayMetrics().widthPixels);
        FavoriteDAO favoriteDAO = new FavoriteDAO(again);
        String docStorageId = "01000000001";
        // The bookmark made on page 2 answers to 2 in isPageInFavorites, while the list of
        // bookmarked pages holds 1.
        assertTrue(favoriteDAO.isPageInFavorites(docStorageId, 2));
        assertEquals(Collections.singletonList(1), favoriteDAO.getDocFavoritePages(docStorageId));

        again.findViewById(R.id.view_doc_bookmarks).performClick();
        // Choosing the only bookmark in the dialog moves the viewer back to page 2.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2 / 4", pageNumber(again));
        // Pressing bookmark on a bookmarked page removes it, while the last reading page stays
        // stored.
        again.findViewById(R.id.view_doc_bookmark).performClick();
        assertFalse(favoriteDAO.isPageInFavorites(docStorageId, 2));
        assertNotNull(favoriteDAO.getLastReadingPage(docStorageId));
    }
}

/*
 * Robolectric tests of the search screen that drive SearchActivity the way a user would and check
 * only what ends up on screen. They cover the result count line, row contents and icons, catalog
 * and access filters, spell-check suggestions, paging as the list is scrolled, error toasts, and
 * the filter and extended-search flows in both single and dual view. Most tests launch the screen,
 * run a query and wait for its answer through the shared Stubs helpers, then read results from
 * position 1 on, because the list keeps a header row at position 0. Some tests stop the rule's
 * server midway so that later requests fail.
 */
package ru.ixleno.eRSL.activities;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ru.ixleno.eRSL.R;
import ru.ixleno.eRSL.Stubs;
import ru.ixleno.eRSL.fragments.ExtendedSearchFragment;
import ru.ixleno.eRSL.models.FindedRecord;
import ru.ixleno.eRSL.models.SearchPageTextItem;
import ru.ixleno.eRSL.models.SearchSpellCheckItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    @Rule
    public final Stubs stubs = new Stubs();

    @Test
    public void simpleSearchShowsCountRowsAndHidesLogo() {
        SearchActivity activity = Stubs.launchSearch();
        ListView results = Stubs.search(activity, "химии");
        TextView count = (TextView) activity.findViewById(R.id.search_results_text_view);
        // Only the text up to the opening bracket is compared, so whatever the line shows after
        // the count cannot break the test; the full line doubles as the failure message.
        assertTrue(count.getText().toString(), count.getText().toString().startsWith("Результаты поиска: 7 ("));
        assertEquals(View.GONE, activity.findViewById(R.id.main_big_logo_block).getVisibility());
        FindedRecord first = (FindedRecord) results.getItemAtPosition(1);
        // The card link must lead to the local test server, whose port is chosen when it starts,
        // so only the prefix is fixed.
        assertTrue(first.cardUrl.startsWith("http://127.0.0.1:"));
        View row = results.getAdapter().getView(1, null, results);
        assertEquals(first.authorInfo, ((TextView) row.findViewById(R.id.findedRecordRowAuthorTextView)).getText().toString());
        assertEquals("Оцифрован: " + first.fdate, ((TextView) row.findViewById(R.id.findedRecordRowDateAddedTextView)).getText().toString());
        int icon = first.permission == 2 ? R.drawable.doc_free : R.drawable.doc_private;
        assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.findedRecordDocPermissionImageView)).getDrawable()).getCreatedFromResId());

        // Enter in the query field searches too
        activity.fragmentResults.editTextQuery.setText("мир");
        // A single key-down of Enter, with no key-up, is enough to start the new search, whose
        // count replaces the one of the previous query.
        activity.fragmentResults.editTextQuery.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        Stubs.waitForResults(activity);
        assertTrue(count.getText().toString().startsWith("Результаты поиска: 2 ("));
    }

    @Test
    public void checkedCatalogsAloneAreSearched() {
        SearchActivity activity = Stubs.launchSearch();
        activity.onOptionsItemSelected(activity.filterMenuItem);
        ListView catalogs = (ListView) activity.findViewById(R.id.list_catalogs);
        // The catalog rows appear only after the catalogs arrive from the server, so the test
        // waits until all three exist.
        Stubs.waitFor(() -> catalogs.getChildCount() == 3);
        catalogs.performItemClick(catalogs.getChildAt(1), 1, 1);
        assertTrue(((CheckBox) catalogs.getChildAt(1).findViewById(R.id.CheckBoxCatalog)).isChecked());
        // An empty query sets no word condition, so the ticked catalog is the only thing narrowing
        // the results.
        ListView results = Stubs.search(activity, "");
        // The loop starts after the header and stops before the last position, which holds the
        // footer or the end label; separators fail the instanceof check and are skipped.
        for (int i = 1; i < results.getCount() - 1; i++) {
            Object item = results.getItemAtPosition(i);
            if (item instanceof FindedRecord) assertEquals("dissertations", ((FindedRecord) item).catalog);
        }
        assertTrue(((TextView) activity.findViewById(R.id.search_results_text_view)).getText().toString().contains(": 7 ("));
    }

    @Test
    public void catalogsWithoutServerShowToast() {
        stubs.server.stop();
        final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        Stubs.waitFor(() -> activity.getString(R.string.server_not_response).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBarSearch).getVisibility());
    }

    @Test
    public void spellcheckRowSearchesCorrectedText() {
        SearchActivity activity = Stubs.launchSearch();
        ListView results = Stubs.search(activity, "толстй");
        SearchSpellCheckItem spell = (SearchSpellCheckItem) results.getItemAtPosition(1);
        assertEquals("толстой", spell.text);
        results.performItemClick(null, 1, 1);
        Stubs.waitForResults(activity);
        assertEquals("толстой", activity.fragmentResults.getCurrentQueryString());
        assertTrue(((TextView) activity.findViewById(R.id.search_results_text_view)).getText().toString().contains(": 3 ("));
    }

    @Test
    public void failedSearchShowsErrorAndScreenStaysUsable() {
        SearchActivity activity = Stubs.launchSearch();
        ListView results = Stubs.search(activity, "");
        // The server is stopped only after the first page has arrived, so the first failure comes
        // from the page request that scrolling makes.
        stubs.server.stop();
        scrollToEnd(results); // the next page fails
        Stubs.waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(activity.getString(R.string.error_loading_query), ShadowToast.getTextOfLatestToast());
        Stubs.search(activity, "химии");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.error_loading_query), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.searchImageButton).isEnabled());
    }

    @Test
    public void searchAnswerAfterLeavingTheScreenIsDropped() {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        controller.get().findViewById(R.id.searchImageButton).performClick();
        controller.pause().stop().destroy();
        // Idling for a second lets the late answer or failure be delivered after the activity is
        // destroyed; there is no assertion, so the test passes as long as handling it throws
        // nothing.
        Stubs.idleFor(1000);
    }

    @Test
    public void scrollingLoadsPagesUntilTotalHitsThenStops() {
        SearchActivity activity = Stubs.launchSearch();
        // An empty query returns more than one page, so the list has a footer and more pages to
        // load.
        final ListView results = Stubs.search(activity, "");
        // a new search started from the bottom of a list with more pages shows its own rows alone
        activity.fragmentResults.editTextQuery.setText("толстой");
        // The new search starts while the old list still has pages to load, and the scroll right
        // after it must not append a page of the previous query.
        activity.findViewById(R.id.searchImageButton).performClick();
        scrollToEnd(results);
        Stubs.waitForResults(activity);
        Stubs.idleFor(1000);
        assertEquals(4, results.getAdapter().getCount()); // the header and its three records

        Stubs.search(activity, "");
        // Each scroll loads one more page; loaded counts rows after the header, so 21 is the ten
        // records at 1 to 10, the page-2 label at 11 and ten more records, and the expected count
        // adds 1 for the header plus the footer while it is still shown.
        for (int loaded : new int[] {21, 33}) {
            scrollToEnd(results);
            Stubs.waitFor(() -> results.getAdapter().getCount() == loaded + 1 + results.getFooterViewsCount());
        }
        assertEquals("страница 2", ((SearchPageTextItem) results.getItemAtPosition(11)).text);
        assertEquals(0, results.getFooterViewsCount());
        assertEquals(activity.getString(R.string.search_end), ((SearchPageTextItem) results.getItemAtPosition(33)).text);
        // Scrolling again after the end label adds nothing: the count stays at the header plus 33
        // rows.
        scrollToEnd(results);
        Stubs.waitForResults(activity);
        assertEquals(34, results.getAdapter().getCount());
    }

    @Test
    public void singleViewFiltersSwapPanelsFollowRulesAndApply() {
        SearchActivity activity = Stubs.launchSearch();
        assertFalse(activity.isDualView);
        activity.onOptionsItemSelected(activity.filterMenuItem);
        // In single view the filter panel opens by taking layout weight 1 and gives the space back
        // by returning to weight 0 once the filters are confirmed.
        assertEquals(1f, ((LinearLayout.LayoutParams) activity.findViewById(R.id.filters_layout).getLayoutParams()).weight, 0);
        // Ticking open-only must force digital-only on and lock it, and must disable the
        // closed-only and no-file boxes.
        CheckBox digital = (CheckBox) activity.findViewById(R.id.checkBoxDigitalOnlySearch);
        ((CheckBox) activity.findViewById(R.id.checkBoxOpenOnlySearch)).performClick();
        assertTrue(digital.isChecked());
        assertFalse(digital.isEnabled());
        assertFalse(activity.findViewById(R.id.checkBoxClosedOnlySearch).isEnabled());
        assertFalse(activity.findViewById(R.id.checkBoxNofileOnlySearch).isEnabled());
        ((Spinner) activity.findViewById(R.id.spinner_sort)).setSelection(1);
        // Spinner position 1 must map to the pubyear sort value; the selection is reported later,
        // so the test waits for the fragment's field to change.
        Stubs.waitFor(() -> "pubyear".equals(activity.fragmentFilters.selectedSortValue));
        activity.findViewById(R.id.filters_confirm_button).performClick();
        ListView results = Stubs.waitForResults(activity);
        assertEquals(0f, ((LinearLayout.LayoutParams) activity.findViewById(R.id.filters_layout).getLayoutParams()).weight, 0);
        assertTrue(((TextView) activity.findViewById(R.id.search_results_text_view)).getText().toString().contains(": 12 ("));
        // The first row must be a free record, as the open-only filter requires, and its year must
        // be the one the year sort puts first.
        assertEquals(2, ((FindedRecord) results.getItemAtPosition(1)).permission.intValue());
        assertEquals("1958", ((FindedRecord) results.getItemAtPosition(1)).pubyear);
    }

    /**
     * With the sw600dp qualifier the screen runs in dual view: the filters stay beside the
     * results, so their menu item is hidden, and extended search opens as a dialog fragment
     * instead of a new activity.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void dualViewKeepsFiltersAndDialogsExtendedSearch() {
        SearchActivity activity = Stubs.launchSearch();
        assertTrue(activity.isDualView);
        assertFalse(activity.filterMenuItem.isVisible());
        assertTrue(activity.extendedSearchMenuItem.isVisible());
        activity.onOptionsItemSelected(activity.extendedSearchMenuItem);
        Stubs.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("extendedSearchFragment") != null);
        ExtendedSearchFragment dialog = (ExtendedSearchFragment) activity.getSupportFragmentManager().findFragmentByTag("extendedSearchFragment");
        ((EditText) dialog.getView().findViewById(R.id.edit_text_extended_search_author)).setText("Толстой");
        dialog.getView().findViewById(R.id.extended_search_start_button).performClick();
        Stubs.waitForResults(activity);
        // The extended form composes the query as a leading space, the field name, a colon and the
        // value.
        assertEquals(" author: Толстой", activity.fragmentResults.getCurrentQueryString());
        assertTrue(((TextView) activity.findViewById(R.id.search_results_text_view)).getText().toString().contains(": 3 ("));
    }

    @Test
    public void singleViewExtendedSearchRunsComposedQuery() {
        SearchActivity activity = Stubs.launchSearch();
        activity.onOptionsItemSelected(activity.extendedSearchMenuItem);
        // In single view extended search is a separate activity started for a result; the test
        // builds it from the captured intent and passes its result back to the search screen
        // itself.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        ExtendedSearchActivity extended = Robolectric.buildActivity(ExtendedSearchActivity.class, intent).setup().get();
        ((EditText) extended.findViewById(R.id.edit_text_extended_search_title)).setText("хими");
        ((EditText) extended.findViewById(R.id.edit_text_extended_search_pub_place)).setText("Санкт");
        extended.findViewById(R.id.extended_search_start_button).performClick();
        assertTrue(extended.isFinishing());
        shadowOf(activity).receiveResult(intent, shadowOf(extended).getResultCode(), shadowOf(extended).getResultIntent());
        Stubs.waitForResults(activity);
        assertEquals(" title: хими pub_place: Санкт", activity.fragmentResults.getCurrentQueryString());
        assertTrue(((TextView) activity.findViewById(R.id.search_results_text_view)).getText().toString().contains(": 3 ("));
    }

    /** Scrolls to the last record (footer and separators can't be selected) and lays the list out, as the next frame would */
    private static void scrollToEnd(ListView list) {
        // The last position is the footer or the end label, neither of which can be selected, so
        // count - 2 is the last record.
        list.setSelection(list.getCount() - 2);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }
}

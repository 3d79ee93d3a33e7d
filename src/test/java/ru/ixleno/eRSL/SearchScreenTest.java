/*
 * Checks the search screen and RoboSpice's request service under Robolectric, with the Stubs rule
 * starting the StubServer before each test and stopping it after. One test checks that the screen
 * builds its two tabs, its results fragment and a catalogs list filled from the server. The other
 * breaks the cache directory and expects the service to stop itself.
 */
package ru.ixleno.eRSL;

import android.widget.ListView;
import android.widget.TabHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import ru.ixleno.eRSL.activities.SearchActivity;
import ru.ixleno.eRSL.services.SearchRslSpiceService;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchScreenTest {
    @Rule
    public final Stubs stubs = new Stubs();

    @Test
    public void launchShowsTabsResultsAndCatalogs() {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        SearchActivity activity = controller.get();
        TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
        assertNotNull(shadowOf(tabHost).getSpecByTag("tabCatalogs"));
        assertNotNull(shadowOf(tabHost).getSpecByTag("tabFilters"));
        assertNotNull(activity.fragmentResults);
        final ListView catalogs = (ListView) activity.findViewById(R.id.list_catalogs);
        // Passes only once the adapter is set and holds exactly three catalogs from the server;
        // otherwise waitFor fails after twenty seconds.
        Stubs.waitFor(() -> catalogs.getAdapter() != null && catalogs.getAdapter().getCount() == 3);
    }

    @Test
    public void requestServiceStopsItselfWhenItsCacheCannotBeMade() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // Removes the cache subfolder first, because deleting a directory fails while it still has
        // entries.
        new File(cache, "robospice-cache").delete();
        assertTrue(cache.delete() && cache.createNewFile()); // a file where the cache folder goes
        SearchRslSpiceService service = Robolectric.buildService(SearchRslSpiceService.class).create().get();
        // isStoppedBySelf is true only if the service called stopSelf during onCreate.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}

/*
 * SearchActivity is the search screen. It pages a catalogs fragment and a filters fragment in a
 * ViewPager kept in step with a TabHost, and takes a results fragment from the layout by id.
 * onCreate starts favorites sync for a logged-in user, reads the search service URL and decides
 * dual or single view by whether a separator view exists. In single view the filters and results
 * panels swap by layout weight. The SpiceManager runs only between onStart and onStop. Child
 * activity results, and extended searches started by startExtendedSearchRequest, reach
 * fragmentResults or the sliding menu fragment through onActivityResult.
 */
package ru.ixleno.eRSL.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

import com.octo.android.robospice.SpiceManager;

import java.util.ArrayList;
import java.util.List;

import ru.ixleno.eRSL.Constants;
import ru.ixleno.eRSL.R;
import ru.ixleno.eRSL.adapters.SearchAdapter;
import ru.ixleno.eRSL.fragments.ExtendedSearchFragment;
import ru.ixleno.eRSL.fragments.search.CatalogsFragment;
import ru.ixleno.eRSL.fragments.search.FiltersFragment;
import ru.ixleno.eRSL.fragments.search.ResultsFragment;
import ru.ixleno.eRSL.helpers.AppRater;
import ru.ixleno.eRSL.libraries.User;
import ru.ixleno.eRSL.services.FavoritesSynchService;
import ru.ixleno.eRSL.services.SearchRslSpiceService;

/**
 * Main search view.
 * It combines {@link CatalogsFragment}, {@link FiltersFragment} and {@link ResultsFragment}
 *
 * @see BaseSlidingActivity
 *
 */
public class SearchActivity extends BaseSlidingActivity implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

    private SearchAdapter searchPagerAdapter;
    private ViewPager searchViewPager;
    private TabHost tabHost;
    private ProgressBar progressBarSearch;

    /**
     * Created with the activity but started only in onStart and stopped in onStop, so requests
     * made through getSpiceManager only run while the activity is started.
     */
    private SpiceManager spiceManager = new SpiceManager(SearchRslSpiceService.class);

    /**
     * Unlike the two paged fragments, fragmentResults is not in the pager; onCreate finds it by id
     * in the layout.
     */
    public ResultsFragment fragmentResults;
    public CatalogsFragment fragmentCatalogs;
    public FiltersFragment fragmentFilters;
    /**
     * Order matters: index 0 is catalogs and index 1 is filters, matching the titles list and the
     * page numbers that onTabChanged picks for each tab tag.
     */
    List<Fragment> fragments;

    /**
     * True while the filters panel has weight 1 and the results panel weight 0. Only
     * toggleFiltersViewVisible flips it, and onPrepareOptionsMenu reads it to choose the filter
     * icon.
     */
    public boolean isClickFilterButton = false;
    /**
     * Starts true; onCreate sets it false when the inflated layout has no search_filters_separator
     * view.
     */
    public boolean isDualView = true;

    //search service url
    public String SEARCH_SERVICE_URL;

    /**
     * Layout of the search view
     *
     * @return layout resource id for {@link BaseSlidingActivity#getLayoutResourceId()}
     */
    @Override
    protected int getLayoutResourceId(){
        return R.layout.search;
    }

    /**
     * Sets up the search view: fragments, pager, tabs and listeners
     *
     * @param savedInstanceState bundle from {@link BaseSlidingActivity#onCreate(android.os.Bundle)}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // check if user is logged in -> synchronize favorites in background service
        User user = new User(this);
        // Runs on every onCreate, including recreation, so a logged-in user's favorites sync
        // service is started again each time.
        if (user.isLoggedIn()) {
            Intent serviceIntent = new Intent(this, FavoritesSynchService.class);
            startService(serviceIntent);
        }

        // Search service URL
        SEARCH_SERVICE_URL = PreferenceAppActivity.getServiceUrl(this, PreferenceAppActivity.SEARCH_SERVICE_URL);

        // Must come before setContentView, which super.onCreate calls with getLayoutResourceId;
        // Android rejects window features requested after content is added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(getResources().getString(R.string.search_results));
        // Saved as the closed-drawer title, so closing the drawer restores it after the drawer's
        // own title was shown.
        setDefaultTitle(getSupportActionBar().getTitle());
        setProgressBarIndeterminateVisibility(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        progressBarSearch = (ProgressBar) findViewById(R.id.progressBarSearch);

        // initiazling fragments
        fragments = new ArrayList<Fragment>();
        // After a recreation the fragment manager may already hold the page at position 0 under
        // this "android:switcher:" tag; reusing it keeps the adapter list pointing at that
        // instance rather than a new one. Otherwise a new CatalogsFragment is instantiated.
        if (getSupportFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.pager) + ":" + 0)!=null) {
            fragmentCatalogs = (CatalogsFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.pager) + ":" + 0);
        } else {
            fragmentCatalogs = (CatalogsFragment) Fragment.instantiate(this, CatalogsFragment.class.getName());
        }

        // Same lookup for position 1, the filters page.
        if (getSupportFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.pager) + ":" + 1)!=null) {
            fragmentFilters = (FiltersFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + Integer.toString(R.id.pager) + ":" + 1);
        } else {
            fragmentFilters = (FiltersFragment) Fragment.instantiate(this, FiltersFragment.class.getName());
        }

        // Titles are added in the same order as the fragments list, so title 0 labels catalogs and
        // title 1 labels filters.
        ArrayList<String> titles = new ArrayList<String>();
        titles.add(getString(R.string.search_catalogs));
        titles.add(getString(R.string.search_filters));

        // adding fragments to pager adapter
        fragments.add(fragmentCatalogs);
        fragments.add(fragmentFilters);

        searchPagerAdapter = new SearchAdapter(getSupportFragmentManager(), fragments, titles);

        //initiating view pager
        searchViewPager = (ViewPager) findViewById(R.id.pager);
        searchViewPager.setAdapter(searchPagerAdapter);
        searchViewPager.setCurrentItem(0);
        // With only two pages, a limit of 2 keeps both fragments alive whichever page is shown.
        searchViewPager.setOffscreenPageLimit(2);

        //initiating tab host
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // setup() is needed before addTab when the TabHost comes from a layout rather than a
        // TabActivity.
        tabHost.setup();
        //setting up tabs
        setupTab(R.id.tabCatalogs, getString(R.string.search_catalogs), "tabCatalogs");
        setupTab(R.id.tabFilters, getString(R.string.search_filters), "tabFilters");
        //setting listeners

        searchViewPager.setOnPageChangeListener(this);
        // With both listeners set, choosing a tab moves the pager and swiping the pager selects
        // the matching tab.
        tabHost.setOnTabChangedListener(this);

        if(null == findViewById(R.id.search_filters_separator))
            isDualView = false;

        // Taken from the layout by id, so it depends on the layout file declaring
        // results_fragment.
        fragmentResults = (ResultsFragment) getSupportFragmentManager().findFragmentById(R.id.results_fragment);

        // Apply-filters handler: it runs a search with the text now in the results query field.
        // Any exception is printed and ignored. In single view it then calls
        // toggleFiltersViewVisible, which flips the panel weights and isClickFilterButton.
        class confirmFiltersButtonClicker implements View.OnClickListener{

            @Override
            public void onClick(View v) {
                try {
                    fragmentResults.startSearchRequest(fragmentResults.editTextQuery.getText().toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!isDualView)
                    toggleFiltersViewVisible();
            }
        }

        Button applyFilterButton = (Button) findViewById(R.id.filters_confirm_button);
        applyFilterButton.setOnClickListener(new confirmFiltersButtonClicker());

        // Called on every onCreate, recreations included.
        AppRater.app_launched(this);
    }

    /**
     * Forwards activity results to the fragment that handles the request code
     *
     * @param requestCode code from {@link android.content.Intent}
     * @param resultCode code from {@link android.content.Intent}
     * @param data key-values from {@link android.content.Intent}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class may finish and restart the activity when data carries needRestart as
        // true. The switch below still runs afterwards.
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes not listed here, such as 1 used for the settings screen, get only the base
        // class handling.
        switch (requestCode) {
            case Constants.REQUEST_CODE_FAVORITE_CHANGE:
                fragmentResults.onActivityResult(requestCode, resultCode, data);
                break;
            case Constants.REQUEST_CODE_EXTENDED_SEARCH:
                fragmentResults.onActivityResult(requestCode, resultCode, data);
                break;
            case Constants.REQUEST_CODE_LOGIN_COMPLETE:
                // The login result goes to the sliding menu fragment, looked up by id in the
                // layout.
                getSupportFragmentManager().findFragmentById(R.id.sliding_menu_fragment).onActivityResult(requestCode, resultCode, data);
                break;
        }

    }

    /**
     * Starts the spice manager
     */
    @Override
    protected void onStart() {
        // Started before super.onStart, so the manager is running by the time fragments start with
        // the activity.
        spiceManager.start(this);
        super.onStart();
    }

    /**
     * Stops the spice manager
     */
    @Override
    protected void onStop() {
        // shouldStop is called before super.onStop, closing the window in which spice requests
        // run.
        spiceManager.shouldStop();
        super.onStop();
    }

    /**
     * Getting the Network Communications service
     *
     * @return caller value
     */
    public SpiceManager getSpiceManager() {
        return spiceManager;
    }

    /**
     * To manage progress bar visibility
     */
    public void showProgressBar() {
        progressBarSearch.setVisibility(View.VISIBLE);
    }

    /**
     * To manage progress bar visibility
     */
    public void hideProgressBar() {
        progressBarSearch.setVisibility(View.GONE);
    }

    /**
     * Handles main menu items:
     * - Open {@link ru.ixleno.eRSL.fragments.ExtendedSearchFragment} as a dialog in dual view mode or
     * - Open {@link ExtendedSearchActivity} in single view mode
     * - Toggle {@link FiltersFragment} in single view mode
     * - And other settings (standard and default)
     *
     * @param item button
     * @return true indicating that the tap is completed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (drawerLayout.isDrawerOpen(slidingMenuFragment)) {
                    closeDrawerLayoutMenu();
                } else {
                    drawerLayout.openDrawer(slidingMenuFragment);
                }
                break;
            case R.id.extended_search_button:
                // Dual view shows ExtendedSearchFragment as a dialog. Single view opens
                // ExtendedSearchActivity for a result. Both get the current query under
                // searchSimpleQuery, and both paths end in onActivityResult with
                // REQUEST_CODE_EXTENDED_SEARCH.
                if (isDualView) {

                    Bundle extendedSearchDialogArguments = new Bundle();
                    extendedSearchDialogArguments.putString("searchSimpleQuery", fragmentResults.getCurrentQueryString());

                    ExtendedSearchFragment extendedSearchFragment = new ExtendedSearchFragment();
                    extendedSearchFragment.setArguments(extendedSearchDialogArguments);

                    extendedSearchFragment.show(getSupportFragmentManager(), "extendedSearchFragment");
                } else {
                    Intent intentExtendedSearhc = new Intent(this, ExtendedSearchActivity.class);
                    intentExtendedSearhc.putExtra("searchSimpleQuery", fragmentResults.getCurrentQueryString());
                    startActivityForResult(intentExtendedSearhc,Constants.REQUEST_CODE_EXTENDED_SEARCH);
                }

                break;
            case R.id.show_filter_button:
                // Hides the soft keyboard before the panels swap; any view in this window gives a
                // usable token, here the sliding menu view.
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(slidingMenuFragment.getWindowToken(),0);
                toggleFiltersViewVisible();
                break;
            case R.id.menu_settings_item:
                // The settings screen is opened with request code 1, which only the base class
                // onActivityResult handles, restarting on needRestart.
                Intent intent = new Intent(this, PreferenceAppActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivityForResult(intent, 1);
                break;
            case R.id.menu_exit_item:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Sets visibility and icons of the filter and extended search items
     *
     * @param menu object with cuts of all items
     * @return calls the super value
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Dual view always shows extended search and hides the filter toggle. Single view hides
        // both while the drawer is open, and the filter icon shows whether the filters panel is
        // now expanded.
        if(isDualView) {
            filterMenuItem.setVisible(false);
            extendedSearchMenuItem.setVisible(true);
        } else {
            boolean drawerOpen = drawerLayout.isDrawerOpen(slidingMenuFragment);
            filterMenuItem.setVisible(!drawerOpen);
            if(isClickFilterButton){
                filterMenuItem.setIcon(R.drawable.ic_filter_selected);
            } else {
                filterMenuItem.setIcon(R.drawable.ic_filter);
            }
            extendedSearchMenuItem.setVisible(!drawerOpen);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Toggles visibility fragment
     * which contain filters
     */
    private void toggleFiltersViewVisible(){
        // Each call attaches the four checkbox listeners again, and setOnCheckedChangeListener
        // replaces the earlier ones, so each box has one listener after any number of toggles.
        LinearLayout filtersLayout = (LinearLayout) findViewById(R.id.filters_layout);
        RelativeLayout resultsLayout = (RelativeLayout) findViewById(R.id.results_layout);

        final CheckBox digitalChkBx = (CheckBox) findViewById(R.id.checkBoxDigitalOnlySearch);
        final CheckBox noFileChkBx = (CheckBox) findViewById(R.id.checkBoxNofileOnlySearch);
        final CheckBox openChkBx = (CheckBox) findViewById(R.id.checkBoxOpenOnlySearch);
        final CheckBox closedChkBx = (CheckBox) findViewById(R.id.checkBoxClosedOnlySearch);

        // Checking the digital-only box disables the no-file box; unchecking enables it again.
        class digitalChkBxChanageClicker implements CheckBox.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    noFileChkBx.setEnabled(false);
                }
                else {
                    noFileChkBx.setEnabled(true);
                }
            }
        }

        digitalChkBx.setOnCheckedChangeListener(new digitalChkBxChanageClicker());

        // Checking the no-file box disables the digital, open and closed boxes, and unchecking
        // enables all three.
        class noFileChkBxChangeClicker implements CheckBox.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    digitalChkBx.setEnabled(false);
                    openChkBx.setEnabled(false);
                    closedChkBx.setEnabled(false);
                }
                else {
                    digitalChkBx.setEnabled(true);
                    openChkBx.setEnabled(true);
                    closedChkBx.setEnabled(true);
                }
            }
        }

        noFileChkBx.setOnCheckedChangeListener(new noFileChkBxChangeClicker());

        // Checking open disables closed and forces digital checked and disabled. If digital was
        // unchecked, setChecked fires the digital listener, which disables no-file too. Unchecking
        // open enables closed and digital again but leaves digital checked.
        class openChkBxChanageClicker implements CheckBox.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    closedChkBx.setEnabled(false);
                    digitalChkBx.setChecked(true);
                    digitalChkBx.setEnabled(false);
                }
                else {
                    closedChkBx.setEnabled(true);
                    digitalChkBx.setEnabled(true);
                }
            }
        }

        openChkBx.setOnCheckedChangeListener(new openChkBxChanageClicker());

        // Mirrors the open listener: checking closed disables open and forces digital checked and
        // disabled. Unchecking enables both without clearing digital.
        class closedChkBxChangeClicker implements CheckBox.OnCheckedChangeListener {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    openChkBx.setEnabled(false);
                    digitalChkBx.setChecked(true);
                    digitalChkBx.setEnabled(false);
                }
                else {
                    openChkBx.setEnabled(true);
                    digitalChkBx.setEnabled(true);
                }
            }
        }

        closedChkBx.setOnCheckedChangeListener(new closedChkBxChangeClicker());

        // The casts need both panels to sit directly in a LinearLayout, whose weights split the
        // space between them.
        LinearLayout.LayoutParams resultsLayoutParams = (LinearLayout.LayoutParams) resultsLayout.getLayoutParams();
        LinearLayout.LayoutParams filtersLayoutParams = (LinearLayout.LayoutParams) filtersLayout.getLayoutParams();

        // Example: when collapsed, results weight 0 and filters weight 1 give all the space to
        // filters and set the selected icon. The next call sets filters weight 0 and results
        // weight 1, restoring the results panel.
        if (!isClickFilterButton) {
            resultsLayoutParams.weight = 0;
            resultsLayout.setLayoutParams(resultsLayoutParams);
            filtersLayoutParams.weight = 1;
            filtersLayout.setLayoutParams(filtersLayoutParams);
            filterMenuItem.setIcon(R.drawable.ic_filter_selected);
            isClickFilterButton = true;

        } else {
            filtersLayoutParams.weight = 0;
            filtersLayout.setLayoutParams(filtersLayoutParams);
            resultsLayoutParams.weight = 1;
            resultsLayout.setLayoutParams(resultsLayoutParams);
            filterMenuItem.setIcon(R.drawable.ic_filter);
            isClickFilterButton = false;
        }
    }

    /**
     * This method is called whenever the current tab changes.
     *
     * @param tabId retrieves the id of the current tab
     */
    @Override
    public void onTabChanged(String tabId) {
        // A tag other than tabCatalogs or tabFilters leaves pageNumber at 0, the catalogs page.
        int pageNumber = 0;
        if(tabId.equals("tabCatalogs"))
            pageNumber = 0;
        else if (tabId.equals("tabFilters"))
            pageNumber = 1;

        searchViewPager.setCurrentItem(pageNumber);
    }

    /**
     * To communicate TabHost Pager its current page change event
     *
     * @param pageNumber index of the selected page
     */
    @Override
    public void onPageSelected(int pageNumber) {
        // Page indices match the order the tabs were added in onCreate: catalogs then filters.
        tabHost.setCurrentTab(pageNumber);
    }

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    /**
     * Adds a tab to the TabHost
     *
     * @param viewId  content view of the tab
     * @param text text shown in the tab indicator
     * @param tag  tag of the tab
     */
    private void setupTab(int viewId, String text, String tag) {
        View tabView = createTabView(tabHost.getContext(), text);
        // The tab's content is the view with the given id, and its indicator is the custom view
        // from createTabView; the tag is what onTabChanged later receives.
        TabSpec tabSpec = tabHost.newTabSpec(tag).setContent(viewId)
                .setIndicator(tabView);
        tabHost.addTab(tabSpec);
    }

    /**
     * We draw TabInnerView using the object {@link LayoutInflater}
     *
     * @param context checked context
     * @param text meassage in textView
     * @return lyout with data
     */
    private static View createTabView(Context context, String text) {
        // Inflated with a null parent, so layout attributes on the tabs_bg root are not applied
        // until the TabHost attaches the view.
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg,
                null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    /**
     * Start request Extended search
     *
     * @param query Extended search query
     */
    public void startExtendedSearchRequest(String query) {
        // Builds the same searchQuery extra that ExtendedSearchActivity returns and feeds it
        // through onActivityResult, so the dual-view dialog and the single-view activity reach
        // fragmentResults the same way. No needRestart extra is set, so the base class does not
        // restart.
        Intent data = new Intent();
        data.putExtra("searchQuery", query);
        onActivityResult(Constants.REQUEST_CODE_EXTENDED_SEARCH, RESULT_OK, data);
    }
}

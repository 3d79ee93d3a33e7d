package ru.ixleno.eRSL.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import ru.ixleno.eRSL.R;

/**
 * Base activity with a sliding drawer menu and the main options menu,
 * extended by the rest of application
 *
 * @see ActionBarDrawerToggle
 * @see DrawerLayout
 */
public abstract class BaseSlidingActivity extends AppCompatActivity {

    private CharSequence title = "";
    private CharSequence drawerTitle;
    private ActionBarDrawerToggle drawerToggle;
    protected Menu mainMenu;

    public View slidingMenuFragment;
    public DrawerLayout drawerLayout;

    protected MenuItem filterMenuItem;
    protected MenuItem extendedSearchMenuItem;
    protected MenuItem favoritesSynchMenuItem;

    /**
     * Layout of the concrete activity, passed to setContentView in {@link #onCreate(android.os.Bundle)}
     *
     * @return layout resource id
     */
    abstract protected int getLayoutResourceId();

    /**
     * Restarts the activity when the returned data asks for it
     * with the "needRestart" extra
     *
     * @param requestCode code from {@link android.content.Intent}
     * @param resultCode code from {@link android.content.Intent}
     * @param data key-values from {@link android.content.Intent}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an explicit "needRestart" extra restarts; null data or a missing extra leaves the
        // activity alone, whatever the result or request code. Settings results (request code 1)
        // reach only this check.
        if (data != null && data.getBooleanExtra("needRestart", false)){
            Intent intent = getIntent();
            finish();
            // Finish first, then relaunch with the same intent, so the new instance gets the
            // original launch extras.
            startActivity(intent);
        }
    }

    /**
     * This method catches press button "Menu"
     * if pressed - open main menu
     *
     * @param keyCode is button pressed
     * @param event {@link KeyEvent}
     * @return true if the event was handled
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        final int action = event.getAction();
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // The Menu key opens the R.id.menu_button item instead of the default panel.
                // mainMenu is assigned in onCreateOptionsMenu, so this relies on the options menu
                // having been created.
                if (action == KeyEvent.ACTION_UP) {
                    mainMenu.performIdentifierAction(R.id.menu_button, 0);
                } else
                    result = super.onKeyUp(keyCode, event);
                break;
            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }

        return result;
    }

    /**
     * Standard ActionBar toggle method
     *
     * @param savedInstanceState default Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the lookups below. Every subclass layout has to contain
        // sliding_menu_fragment and sliding_menu_drawer_layout.
        setContentView(getLayoutResourceId());
        // Captured once from the activity title. setTitle below does not call super, so later
        // titles never change this value.
        drawerTitle = getTitle();
        slidingMenuFragment = findViewById(R.id.sliding_menu_fragment);
        drawerLayout = (DrawerLayout) findViewById(R.id.sliding_menu_drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(title);
                super.onDrawerClosed(view);
                // Re-runs onPrepareOptionsMenu so subclasses can hide items while the drawer is
                // open.
                supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(drawerTitle);
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
            }
        };
        // The toggle must be the drawer listener, or the title swaps and the home icon animation
        // never run.
        drawerLayout.setDrawerListener(drawerToggle);
    }

    /**
     * Settings for main menu
     *
     * @param menu object with pointers to all menuItems
     * @return true indicating the activation of the options menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main_menu, menu);
        mainMenu = menu;
        // All three items start hidden; subclasses show them in onPrepareOptionsMenu.
        filterMenuItem = menu.findItem(R.id.show_filter_button);
        filterMenuItem.setVisible(false);
        extendedSearchMenuItem = menu.findItem(R.id.extended_search_button);
        extendedSearchMenuItem.setVisible(false);
        favoritesSynchMenuItem = menu.findItem(R.id.synch_button);
        favoritesSynchMenuItem.setVisible(false);

        return true;
    }

    /**
     * Settings for each click in main menu.
     * All implementations overrided this, and can resolve from a series of pointers
     *
     * @param menuItem from {@link android.view.Menu#findItem(int)}
     * @return true if the event is consumed, false if not
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                if (drawerLayout.isDrawerOpen(slidingMenuFragment)) {
                    closeDrawerLayoutMenu();
                } else
                    drawerLayout.openDrawer(slidingMenuFragment);
                break;
            case R.id.menu_settings_item:
                Intent intent = new Intent(this, PreferenceAppActivity.class);
                // NO_HISTORY drops the settings screen from the back stack once the user leaves
                // it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivityForResult(intent, 1);
                break;
            case R.id.menu_exit_item:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
        }

        return result;
    }

    /**
     * See ActionBarDrawerToggle
     *
     * @param savedInstanceState Bundle from {@link #onCreate(android.os.Bundle)}
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced after state restore, so the home indicator matches a drawer that was open before
        // recreation.
        drawerToggle.syncState();
    }

    /**
     * See ActionBarDrawerToggle
     *
     * @param newConfig default event
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Set the toolbar title
     *
     * @param title the new toolbar title
     */
    @Override
    public void setTitle(CharSequence title) {
        // Stored so the drawer-closed callback can restore it.
        this.title = title;
        getSupportActionBar().setTitle(title);
    }

    /**
     * Sets the title shown when the drawer is closed,
     * without changing the current action bar title
     *
     * @param title which should be by default
     */
    public void setDefaultTitle(CharSequence title) {
        // Unlike setTitle, the action bar is left as it is until the drawer next closes.
        this.title = title;
    }

    /**
     * Closes the menu if it is open
     */
    public void closeDrawerLayoutMenu() {
        drawerLayout.closeDrawer(slidingMenuFragment);
    }
}

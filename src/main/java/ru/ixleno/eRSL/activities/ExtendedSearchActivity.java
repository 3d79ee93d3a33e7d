package ru.ixleno.eRSL.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import ru.ixleno.eRSL.R;
import ru.ixleno.eRSL.fragments.ExtendedSearchFragment;

/**
 * Class, designed to display the object of a search query {@link ru.ixleno.eRSL.fragments.ExtendedSearchFragment}
 *
 * @see ru.ixleno.eRSL.activities.SearchActivity
 *
 */
public class ExtendedSearchActivity extends ActionBarActivity {

    ExtendedSearchFragment extendedSearchFragment;

    /**
     * Sets up the action bar and adds or restores the extended search fragment
     *
     * @param savedInstanceState bundle from {@link ActionBarActivity#onCreate(android.os.Bundle)}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(getResources().getString(R.string.search_extended));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setProgressBarIndeterminateVisibility(false);

        String extendedSearchFragmentTag = "extendedSearchFragment";

        // After recreation the fragment manager restores the tagged fragment. Reusing it avoids a
        // second copy on top. Arguments are set only on the first creation.
        if(getSupportFragmentManager().findFragmentByTag(extendedSearchFragmentTag) == null) {
            extendedSearchFragment = new ExtendedSearchFragment();
            extendedSearchFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, extendedSearchFragment,extendedSearchFragmentTag).commit();
        }
        else
            extendedSearchFragment = (ExtendedSearchFragment) getSupportFragmentManager().findFragmentByTag(extendedSearchFragmentTag);
    }

    /**
     * Handling the main button under the main menu
     *
     * @param item tapped item from main menu
     * @return return result super-call
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Routed through finish() so a pending query is returned.
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Closes the current view, returning the query if search was requested
     */
    @Override
    public void finish() {
        // Without a search click no result is set, so the caller gets RESULT_CANCELED and null
        // data. The base restart check then does nothing.
        if(extendedSearchFragment.isSearchButtonClicked) {
            Intent data = new Intent();
            data.putExtra("searchQuery", extendedSearchFragment.getExtendedSearchQueryString());
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

}

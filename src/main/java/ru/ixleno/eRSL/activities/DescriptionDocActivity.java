package ru.ixleno.eRSL.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import ru.ixleno.eRSL.R;
import ru.ixleno.eRSL.fragments.DescriptionDocFragment;

/**
 * Class, designed for display {@link ru.ixleno.eRSL.fragments.DescriptionDocFragment}
 *
 * @see ru.ixleno.eRSL.activities.SearchActivity
 *
 */
public class DescriptionDocActivity extends ActionBarActivity {

    DescriptionDocFragment descriptionDocFragment;

    /**
     * Sets up the action bar and adds the description fragment
     *
     * @param savedInstanceState bundle from {@link ActionBarActivity#onCreate(android.os.Bundle)}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(getResources().getString(R.string.doc_description));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        setProgressBarIndeterminateVisibility(false);

        // After a recreation, e.g. on rotation, the fragment manager has restored the fragment.
        descriptionDocFragment = (DescriptionDocFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (descriptionDocFragment == null) {
            descriptionDocFragment = new DescriptionDocFragment();
            // The launch extras become the fragment arguments unchanged.
            descriptionDocFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, descriptionDocFragment).commit();
        }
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
                // Goes through finish() so the result below is set.
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Closes the current view, returning the record position and favorite state
     */
    @Override
    public void finish() {
        // Every exit, by back or home, returns RESULT_OK with the position and favorite flag.
        // SearchActivity passes REQUEST_CODE_FAVORITE_CHANGE results on to ResultsFragment.
        Intent data = new Intent();
        data.putExtra("recordPosition", descriptionDocFragment.getRecordPosition());
        data.putExtra("isRecordFavorite", descriptionDocFragment.isInFavorite());
        setResult(RESULT_OK, data);
        super.finish();
    }
}

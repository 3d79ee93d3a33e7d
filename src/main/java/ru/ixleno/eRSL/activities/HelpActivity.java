package ru.ixleno.eRSL.activities;

import android.content.Intent;
import android.os.Bundle;

import ru.ixleno.eRSL.Constants;
import ru.ixleno.eRSL.R;

/**
 * Help screen with the sliding drawer menu
 *
 * @see BaseSlidingActivity
 */
public class HelpActivity extends BaseSlidingActivity {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.help;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setTitle(getResources().getString(R.string.menu_frame_help));
        setDefaultTitle(getSupportActionBar().getTitle());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Passes the login result on to the drawer, as the other drawer screens do
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_CODE_LOGIN_COMPLETE) {
            getSupportFragmentManager().findFragmentById(R.id.sliding_menu_fragment)
                    .onActivityResult(requestCode, resultCode, data);
        }
    }
}

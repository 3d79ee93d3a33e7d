package ru.ixleno.eRSL.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import ru.ixleno.eRSL.R;

/**
 * Settings: the addresses of the services the app talks to. A change returns "needRestart", so
 * the calling screen reloads with the new address.
 */
public class PreferenceAppActivity extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String SEARCH_SERVICE_URL = "searchServiceUrl";
    public static final String FAVORITES_SERVICE_URL = "favoritesServiceUrl";
    public static final String AUTH_SERVICE_URL = "authServiceUrl";

    /**
     * Address setting from the default shared preferences; the defaults are those of res/xml/preferences
     *
     * @param context any context of the app
     * @param key one of the *_SERVICE_URL keys
     * @return the service address
     */
    public static String getServiceUrl(Context context, String key) {
        PreferenceManager.setDefaultValues(context, R.xml.preferences, false);
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Intent data = new Intent();
        data.putExtra("needRestart", true);
        setResult(RESULT_OK, data);
    }
}

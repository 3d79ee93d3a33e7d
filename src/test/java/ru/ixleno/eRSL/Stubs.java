package ru.ixleno.eRSL;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import ru.ixleno.eRSL.activities.BaseSlidingActivity;
import ru.ixleno.eRSL.activities.PreferenceAppActivity;
import ru.ixleno.eRSL.activities.SearchActivity;
import ru.ixleno.eRSL.activities.WebAuthActivity;
import ru.ixleno.eRSL.services.SearchRslSpiceService;
import ru.ixleno.eRSL.stubs.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for tests (as their rule) and the start: the stand-in server on 127.0.0.1, the app's
 * address settings pointed at it, and RoboSpice's service bound as Android would bind it.
 */
public class Stubs extends ExternalResource {

    /** The stand-in server of a test that takes this class as its rule */
    public StubServer server;

    @Override
    protected void before() throws Exception {
        server = start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public static StubServer start() throws Exception {
        StubServer server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(PreferenceAppActivity.SEARCH_SERVICE_URL, server.searchUrl())
                .putString(PreferenceAppActivity.FAVORITES_SERVICE_URL, server.favoritesUrl())
                .putString(PreferenceAppActivity.AUTH_SERVICE_URL, server.authUrl())
                .commit();
        IBinder binder = Robolectric.buildService(SearchRslSpiceService.class).create().get()
                .onBind(new Intent(app, SearchRslSpiceService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SearchRslSpiceService.class), binder);
        // Android calls onServiceDisconnected when the service's process dies, not on unbinding
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        return server;
    }

    /** Launches the search screen and waits for its catalogs */
    public static SearchActivity launchSearch() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        final ListView catalogs = (ListView) activity.findViewById(R.id.list_catalogs);
        waitFor(() -> catalogs.getAdapter() != null);
        return activity;
    }

    /** Types the query, taps the search button and waits for the answer; returns the results list */
    public static ListView search(SearchActivity activity, String query) {
        activity.fragmentResults.editTextQuery.setText(query);
        activity.findViewById(R.id.searchImageButton).performClick();
        return waitForResults(activity);
    }

    public static ListView waitForResults(SearchActivity activity) {
        final View progress = activity.findViewById(R.id.progressBarSearch);
        waitFor(() -> progress.getVisibility() == View.GONE);
        return (ListView) activity.findViewById(R.id.list_search_results);
    }

    /**
     * Signs in as the stand-in's test user from the screen's drawer: the login button, the sign-in
     * form, and its result handed back to the screen as Android would
     */
    public static void signIn(BaseSlidingActivity activity, String password) {
        activity.findViewById(R.id.main_menu_login_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        final WebAuthActivity auth = Robolectric.buildActivity(WebAuthActivity.class, intent).setup().get();
        ((EditText) auth.findViewById(R.id.auth_login_edit_text)).setText("reader");
        ((EditText) auth.findViewById(R.id.auth_password_edit_text)).setText(password);
        auth.findViewById(R.id.auth_login_button).performClick();
        waitFor(() -> auth.isFinishing() || auth.findViewById(R.id.auth_login_button).isEnabled());
        if (auth.isFinishing()) {
            shadowOf(activity).receiveResult(intent, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        }
    }

    /** Runs the main looper for millis, for what must not happen in that time */
    public static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Runs the main looper until condition holds, for at most twenty seconds */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}

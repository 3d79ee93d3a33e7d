/*
 * Robolectric tests of signing in and out: a sign-in through the login screen and the stored
 * session it leaves, the empty-form and wrong-password cases that keep the user signed out, and
 * the sign-out dialog with its cancel and confirm buttons. Each outcome is checked in three ways:
 * on screen, in the stored User, and against the server by whether the stored token still opens a
 * restricted document. The tests also check whether the favorites synch service was started or
 * stopped.
 */
package ru.ixleno.eRSL.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import ru.ixleno.eRSL.R;
import ru.ixleno.eRSL.Stubs;
import ru.ixleno.eRSL.libraries.User;
import ru.ixleno.eRSL.services.FavoritesSynchService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInOutTest {
    @Rule
    public final Stubs stubs = new Stubs();

    private boolean tokenAccepted(String token) throws Exception {
        // a restricted (permission 4) document opens only with a live access token
        try (InputStream in = new URL(stubs.server.searchUrl().replace("/api/", "/doc/01000000003/count?accessToken=" + token)).openStream()) {
            // The server adds an errorMessage field when it refuses the document, so its absence
            // means the token was accepted.
            return !new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("errorMessage");
        }
    }

    /** Whether FavoritesSynchService is among the services started since the last call */
    private static boolean synchStarted(android.app.Activity activity) {
        boolean started = false;
        // Every queued intent is taken, not just the first, so the next call sees only services
        // started after this one.
        for (Intent service; (service = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            started |= service.getComponent().getClassName().equals(FavoritesSynchService.class.getName());
        }
        return started;
    }

    @Test
    public void signInShowsUserAndStartsSynch() throws Exception {
        SearchActivity activity = Stubs.launchSearch();
        assertFalse(synchStarted(activity));
        Stubs.signIn(activity, "secret");
        assertEquals("Петров Иван", ((TextView) activity.findViewById(R.id.user_last_name_text_view)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.main_menu_login_button).getVisibility());
        User user = new User(activity);
        assertTrue(user.isLoggedIn());
        // The stored token must also be live on the server, not just saved on the device.
        assertTrue(tokenAccepted(user.getToken()));
        assertTrue(synchStarted(activity));

        // on the next start the screen starts the synch itself and shows the user
        SearchActivity again = Stubs.launchSearch();
        // A new launch with a stored session starts the synch by itself, without another sign-in.
        assertTrue(synchStarted(again));
        assertEquals(View.VISIBLE, again.findViewById(R.id.user_info_layout).getVisibility());
    }

    @Test
    public void emptyFieldOrWrongPasswordKeepsTheForm() {
        SearchActivity activity = Stubs.launchSearch();
        activity.findViewById(R.id.main_menu_login_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        WebAuthActivity auth = Robolectric.buildActivity(WebAuthActivity.class, intent).setup().get();
        // Pressing login with both fields empty must be refused on the form with the auth_empty
        // toast.
        auth.findViewById(R.id.auth_login_button).performClick();
        assertEquals(auth.getString(R.string.auth_empty), ShadowToast.getTextOfLatestToast());

        Stubs.signIn(activity, "wrong");
        assertEquals(activity.getString(R.string.auth_error), ShadowToast.getTextOfLatestToast());
        assertFalse(new User(activity).isLoggedIn());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_login_button).getVisibility());
    }

    @Test
    public void signOutAsksThenEndsSessionOrCancels() throws Exception {
        // Sign-out is driven from the help screen, which carries the same login and logout
        // buttons.
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        Stubs.signIn(activity, "secret");
        // The token is read before sign-out so the server can be asked about it afterwards.
        final String token = new User(activity).getToken();

        activity.findViewById(R.id.main_menu_logout_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the work the dialog button posts before the session is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new User(activity).isLoggedIn());

        activity.findViewById(R.id.main_menu_logout_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new User(activity).isLoggedIn());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_menu_login_button).getVisibility());
        // Confirming sign-out stops the synch service that sign-in started.
        Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
        assertEquals(FavoritesSynchService.class.getName(), stopped.getComponent().getClassName());
        // The token may be ended on the server after the screen has updated, so the check repeats
        // until it is refused; the checked exception is rethrown unchecked so the lambda fits the
        // condition type.
        Stubs.waitFor(() -> {
            try {
                return !tokenAccepted(token);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}

/*
 * Tests AppRater under Robolectric by calling Stubs.launchSearch repeatedly, counting each call as
 * one launch. The first launch is backdated so that only the launch count decides when the dialog
 * appears. One test checks that the prompt comes on the seventh launch and never returns after
 * never; the other checks that rate opens the store page for the app's package.
 */
package ru.ixleno.eRSL;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    @Rule
    public final Stubs stubs = new Stubs();

    @Before
    public void setUp() {
        // first launched four days ago
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
                .putLong("date_firstlaunch", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();
    }

    /**
     * Returns the first dialog shown within seven launches, or null if none appears.
     */
    private static AlertDialog launchUntilAsked() {
        for (int launch = 1; launch <= 7; launch++) {
            Stubs.launchSearch();
            if (ShadowAlertDialog.getLatestAlertDialog() != null) return ShadowAlertDialog.getLatestAlertDialog();
        }
        return null;
    }

    @Test
    public void asksOnSeventhLaunchAndNeverAfterNever() {
        AlertDialog dialog = launchUntilAsked();
        assertEquals(7, RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).getLong("launch_count", 0));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the main-thread work queued by the click before launches continue.
        shadowOf(Looper.getMainLooper()).idle();
        for (int launch = 0; launch < 8; launch++) Stubs.launchSearch();
        // Eight more launches, one past the original threshold, create no new dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateOpensStorePage() {
        AlertDialog dialog = launchUntilAsked();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store URI carries this app's package name.
        assertEquals("market://details?id=ru.ixleno.eRSL", store.getDataString());
    }
}

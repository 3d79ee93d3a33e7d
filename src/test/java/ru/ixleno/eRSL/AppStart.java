/*
 * Runs the app once against the local StubServer, outside the test suite, and reports the first
 * screen. Stubs.start launches the server, writes its addresses into the default preferences and
 * makes RoboSpice's service bindable. The launcher activity is then found through the package
 * manager rather than named in code. Once the catalogs list has an adapter, print walks the
 * window's views depth-first. The decor view is then drawn into a bitmap and written as a PNG.
 */
package ru.ixleno.eRSL;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ru.ixleno.eRSL.stubs.StubServer;

/**
 * The start (README): the stand-in server on 127.0.0.1, the app's address settings pointed at it,
 * and the manifest's launcher activity launched under Robolectric as Android would; prints what
 * the screen shows and saves a picture of it as target/start-screen.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubServer server = Stubs.start();
        System.out.println("Stand-in services: " + server.searchUrl() + ", " + server.favoritesUrl() + ", " + server.authUrl());
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent's component, so whatever activity the manifest
        // marks as launcher is started; asSubclass lets buildActivity take it as an Activity type.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ListView catalogs = (ListView) activity.findViewById(R.id.list_catalogs);
        // Catalogs arrive asynchronously from the server, so the main looper is pumped until the
        // list gets its adapter; printing earlier would miss them.
        Stubs.waitFor(() -> catalogs.getAdapter() != null);

        System.out.println("Screen: " + launcher.getSimpleName());
        // The cast requires the launcher to be an AppCompatActivity, or this line throws
        // ClassCastException.
        System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        print(activity.getWindow().getDecorView());

        View screen = activity.getWindow().getDecorView();
        File picture = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Uses the laid-out size of the decor view; with NATIVE graphics mode, draw produces
            // real pixels rather than an empty bitmap.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("Picture: " + picture.getAbsolutePath());
        }
        server.stop();
    }

    /** Prints the tabs of each pager, folded or not, and the texts shown on screen, in layout order */
    private static void print(View view) {
        // isShown is false when this view or any ancestor is hidden, so whole hidden subtrees are
        // skipped.
        if (!view.isShown()) return;
        if (view instanceof ViewPager) {
            ViewPager pager = (ViewPager) view;
            // Lists every page title of the adapter, including pages not currently on screen.
            for (int i = 0; i < pager.getAdapter().getCount(); i++) System.out.println("Tab: " + pager.getAdapter().getPageTitle(i));
        }
        if (view instanceof TextView && view.getHeight() > 0) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint, so an empty input field prints its hint; if
            // both are empty, nothing is printed.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) System.out.println("Text: " + shown);
        }
        if (view instanceof ViewGroup) {
            // Recurses over children in index order, which gives layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}

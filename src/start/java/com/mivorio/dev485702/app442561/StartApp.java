/*
 * Starts the app under Robolectric as a phone would. The servers and the audio host come up first.
 * Then the manifest's launcher activity is built, and the activity its splash starts is opened
 * through open. With -Dentry, a drawer entry is tapped and its screen is opened the same way.
 * Finally print lists the screen's visible text and WebView addresses, and the window is drawn at
 * 1080 by 1920 into target/start.png.
 */
package com.mivorio.dev485702.app442561;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.FileOutputStream;
import java.util.Arrays;

import standin.StandInServer;

/**
 * README's start: launches the manifest's LAUNCHER activity as a phone would, lets the splash hand
 * over, prints the screen that shows and saves a screenshot as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Ports 8381, 8385 and 8382 and the standin Twitter and YouTube APIs are started before
        // any activity is built.
        StandInServer.start(8381, null, null);
        StandInServer.start(8385, null, null);
        // The bound AudioService is kept and handed to open, whose AudioHost.runServices lets it
        // handle what each new screen asks of it.
        AudioHost.registerMedia();
        AudioService audioService = AudioHost.bindAudioService();
        standin.TwitterApi.start();
        StandInServer.start(8382, null, null);
        standin.YouTubeApi.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The splash is only set up, not made visible; only the activity it starts is read.
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs what the splash posted to the main thread so its startActivity is recorded; if it
        // started nothing, next is null and the next line throws.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash " + splash.getClass().getSimpleName() + " hands over to " + next.getComponent().getShortClassName());
        Activity screen = open(next, audioService);
        // -Dentry=<class name of a drawer entry>: opens the drawer and taps that entry, as a user would.
        String entry = System.getProperty("entry");
        if (entry != null) {
            screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            // An entry missing from activity_000_classes gives index -1, for which getChildAt
            // returns null and the click throws.
            int index = Arrays.asList(screen.getResources().getStringArray(R.array.activity_000_classes)).indexOf(entry);
            ((ViewGroup) screen.findViewById(R.id.drawer_list)).getChildAt(index).performClick();
            next = shadowOf(screen).getNextStartedActivity();
            // An intent with no component names no screen of this app, so only its data is printed
            // and screen stays the one already open.
            if (next.getComponent() == null) {
                System.out.println("Drawer entry " + entry + " hands " + next.getData() + " to another app");
            } else {
                screen = open(next, audioService);
            }
        }
        System.out.println("Showing: " + screen.getTitle());
        print(screen.getWindow().getDecorView(), "  ");
        View decor = screen.getWindow().getDecorView();
        // Measure and layout at exactly the bitmap's size must come before draw, or the views
        // would have no size to draw at.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // FileOutputStream does not create directories, so target must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    private static Activity open(Intent intent, AudioService audioService) throws Exception {
        // visible() attaches the window, so the decor view printed and drawn later holds the
        // screen's views.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().visible().get();
        AudioHost.runServices(audioService);
        // Lets background loading finish and its results reach the screen.
        for (int i = 0; i < 50; i++) {
            // Fifty rounds of 100 ms give about five seconds of wall time, whether or not loading
            // ends sooner.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return screen;
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            System.out.println(indent + "WebView: " + ((WebView) view).getUrl());
        } else if (view instanceof ViewGroup) {
            // Children keep the same indent, so the output is a flat list in child order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

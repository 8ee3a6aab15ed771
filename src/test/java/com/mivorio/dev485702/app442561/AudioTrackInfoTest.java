package com.mivorio.dev485702.app442561;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.StandInServer;

/** Track info, from a track's menu on the audio screens. */
@RunWith(RobolectricTestRunner.class)
public class AudioTrackInfoTest {
    private AudioService service;

    @Before
    public void setUp() throws Exception {
        StandInServer.start(8385, null, null);
        AudioHost.registerMedia();
        service = AudioHost.bindAudioService();
    }

    private Activity start(Class<? extends Activity> screen) throws Exception {
        Activity activity = Robolectric.buildActivity(screen).setup().visible().get();
        AudioHost.runServices(service);
        return activity;
    }

    /** Long-presses the track's row and picks the entry of its menu. */
    private static void pick(Activity screen, String track, String entry) {
        int position = AudioHost.titles(screen).indexOf(track);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        AbsListView rows = (AbsListView) recycler.getChildAt(0);
        rows.getChildAt(position - rows.getFirstVisiblePosition()).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entry.equals(entries.getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no " + entry + " for " + track);
    }

    /** The track info dialog, once the lookup has come back. */
    private static Dialog trackInfo() throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
                return dialog;
            }
        }
        throw new AssertionError("no track info");
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(Audio98887.class, Audio56232.class, Audio58893.class)) {
            pick(start(screen), "Serenade", "Track info");
            Dialog info = trackInfo();
            assertEquals("Loopback Serenade", text(info, R.id.title_text));
            assertEquals("The Stand-ins", text(info, R.id.artist_text));
            assertEquals("Localhost Sessions", text(info, R.id.album_text));
            assertEquals("2019", text(info, R.id.year_text));
            assertEquals("A serenade from the web, with its tags.", text(info, R.id.description_text));
            assertEquals(null, text(info, R.id.shoutcast_text));
        }
    }

    @Test
    public void trackInfoOfAStreamShowsItsStatus() throws Exception {
        for (Class<? extends Activity> screen : Arrays.asList(Audio56232.class, Audio58893.class)) {
            pick(start(screen), "Loopback Radio", "Track info");
            Dialog info = trackInfo();
            assertEquals("Loopback Radio\n\nThe Stand-ins - Loopback Serenade", text(info, R.id.title_text));
            assertEquals("On the air\nListeners: 0 (0 unique)\nMost listeners: 0\nListener limit: 32\nBitrate: 32 kbit/s",
                    text(info, R.id.shoutcast_text));
            assertEquals(null, text(info, R.id.artist_text));
            assertEquals("A live radio station.", text(info, R.id.description_text));
        }
    }
}

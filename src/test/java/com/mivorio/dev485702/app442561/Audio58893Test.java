/*
 * Each check ends in sharedText, which asserts that the next started activity is an ACTION_SEND
 * and returns its text. Both expect EPISODE_2, the title and address of the row at position 2.
 */
package com.mivorio.dev485702.app442561;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

/** What Audio58893 does unlike the other audio screens: it shares from the action bar and the track menu. */
@RunWith(RobolectricTestRunner.class)
public class Audio58893Test {
    private static final String EPISODE_2 = "Listening to Episode 2 http://127.0.0.1:8385/audio/episode_2.wav";
    private AudioService service;
    private Audio58893 screen;

    @Before
    public void setUp() throws Exception {
        // The audio addresses in the list point at port 8385. runServices after the screen is
        // built lets the audio service handle what the screen started.
        StandInServer.start(8385, null, null);
        AudioHost.registerMedia();
        service = AudioHost.bindAudioService();
        screen = Robolectric.buildActivity(Audio58893.class).setup().visible().get();
        AudioHost.runServices(service);
    }

    private String sharedText() {
        // Throws a NullPointerException if nothing was started since the last read.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void theShareButtonInTheActionBarSendsWhatIsPlaying() throws Exception {
        // Position 2 is Episode 2, and the share view is checked as shown only once the services
        // have started it.
        screen.onItemClick(2);
        AudioHost.runServices(service);
        View share = screen.findViewById(R.id.share);
        assertTrue(share.isShown());
        share.performClick();
        assertEquals(EPISODE_2, sharedText());
    }

    @Test
    public void theTrackMenuSharesTheTrackPressed() throws Exception {
        ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(2).performLongClick();
        // The long press on child 2 of the recycler's first child, the Episode 2 row, opens this
        // menu; Share is taken as its last entry.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = menu.getListView().getAdapter();
        int share = items.getCount() - 1;
        assertEquals("Share", items.getItem(share).toString());
        shadowOf(menu).clickOnItem(share);
        assertEquals(EPISODE_2, sharedText());
    }
}

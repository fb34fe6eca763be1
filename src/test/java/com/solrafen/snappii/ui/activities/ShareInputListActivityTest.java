package com.solrafen.snappii.ui.activities;

import android.content.Intent;
import android.view.View;

import com.solrafen.snappii.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The Actions tab's share button: the inputs it shares are listed, and Send shares them with its message. */
@RunWith(RobolectricTestRunner.class)
public class ShareInputListActivityTest {

    @Test
    public void theShareButtonListsTheSharedNoteAndSendsItWithItsMessage() {
        TabBottomAppActivity main = AppRunner.start();
        AppRunner.openTab(main, "Actions");
        AppRunner.type(main, "act-note", "Bring keys");
        // The note is typed before the share so that the list has something to show.
        AppRunner.<View>control(AppRunner.content(main), "act-share").performClick();
        // Robolectric does not launch the started activity, so it is built here from the intent
        // the share produced.
        Intent open = AppRunner.waitFor(() -> shadowOf(main).getNextStartedActivity());
        assertEquals(ShareInputListActivity.class.getName(), open.getComponent().getClassName());
        ShareInputListActivity list = Robolectric.buildActivity(ShareInputListActivity.class, open).setup().get();
        assertNotNull(AppRunner.textView(list.getWindow().getDecorView(), "Bring keys"));

        AppRunner.pressAction(list, "Send");

        // Send starts an intent that wraps the e-mail intent in EXTRA_INTENT.
        Intent sent = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertArrayEquals(new String[]{"team@example.com"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Tasks", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the share's message, then a newline, then the shared note.
        assertEquals("See my tasks\nBring keys", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}

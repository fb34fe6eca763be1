package com.solrafen.snappii.ui.view.PDFForms;

import android.app.Activity;
import android.webkit.WebView;

import com.snappii_corp.task_manager.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpViewTest {

    @Test
    public void showsTheHelpPageInTheAppsLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HelpView help = new HelpView();
        help.setHelpPath("file:///android_asset/pdf_help.html");

        help.show(activity.getFragmentManager(), "help");
        // show() only queues the transaction. Running it here makes getView() non-null.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(activity.getMainLooper()).idle();

        WebView webView = (WebView) help.getView().findViewById(R.id.web_view);
        // No page is loaded, so the shadow records the last URL the view was asked to load.
        assertEquals("file:///android_asset/pdf_help.html", shadowOf(webView).getLastLoadedUrl());
    }
}

package com.solrafen.snappii.ui.view;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.rssfeeds.RssItem;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The News tab's feed: an item with a media thumbnail shows that image, one without shows the feed icon. */
@RunWith(RobolectricTestRunner.class)
public class SRSSViewTest {
    @Rule
    public final AppRunner.Server stub = new AppRunner.Server();

    @Test
    public void anItemShowsItsThumbnail() {
        TabBottomAppActivity main = AppRunner.start();
        AppRunner.openTab(main, "News");
        // Waits for the list holding both feed items, with at least one row laid out.
        ListView list = AppRunner.waitFor(() -> AppRunner.views(AppRunner.content(main), ListView.class).stream()
                .filter(view -> view.getCount() == 2 && view.getChildCount() > 0).findFirst().orElse(null));
        ImageView withThumbnail = list.getChildAt(0).findViewById(R.id.row_rss_icon);
        // Row 1 is built straight from the adapter, since it may not be laid out.
        ImageView without = list.getAdapter().getView(1, null, list).findViewById(R.id.row_rss_icon);

        // Item 0's thumbnail is the stub server's image.
        assertEquals("http://127.0.0.1:8765/files/task.png", ((RssItem) list.getItemAtPosition(0)).getMediaContent());
        // the thumbnail as Glide loaded it (the feed icon is a shape)
        AppRunner.waitFor(() -> withThumbnail.getDrawable() instanceof BitmapDrawable);
        // The shadow records which resource the drawable was made from.
        assertEquals(R.drawable.rss_icon, shadowOf(without.getDrawable()).getCreatedFromResId());
    }
}

/*
 * Lists the values to be shared in a RecyclerView. When the user taps Send, it builds one share
 * intent from whatever the adapter still holds. The list comes from the saved state when the
 * activity is recreated and from the launching extras otherwise. onSaveInstanceState writes the
 * adapter's current items back under the same key, so items the user removed stay removed. The
 * share button is looked up from the app config by the id in the intent, and its message, subject
 * and address go into the intent.
 */
package com.solrafen.snappii.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.ui.adapters.ShareInputArrayAdapter;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The inputs a share button shares ("shareItems"), any of which the user may leave out, then shared with the
 * button's ("shareButtonId") address, subject and message: files attached, texts in the message.
 */
public class ShareInputListActivity extends AppCompatActivity {

    private static final int MENU_SHARE = 1;

    private ShareInputArrayAdapter adapter;
    private ShareButton shareButton;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the extras so that edits to the list survive recreation; with no
        // "shareItems" in either, the list starts empty.
        Bundle state = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        ArrayList<SValue> items = (ArrayList<SValue>) state.getSerializable("shareItems");
        // Always read from the intent, even after recreation, because only the items are saved.
        shareButton = SnappiiApplication.getConfig().getControlById(getIntent().getStringExtra("shareButtonId"));
        adapter = new ShareInputArrayAdapter(items != null ? items : new ArrayList<SValue>());

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(SnappiiApplication.getAppTheme().getBackgroundColor());
        setContentView(recyclerView);
        setTitle(Utils.getLocalString("shareButton", "Share"));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The items are copied into a new ArrayList, which is Serializable, whatever list the
        // adapter returns.
        outState.putSerializable("shareItems", new ArrayList<>(adapter.getItems()));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, Utils.getLocalString("sendButton", "Send"))
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SHARE) {
            share();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void share() {
        // With nothing left to share, the user is told so and no intent is built.
        if (adapter.isEmpty()) {
            Toast.makeText(this, Utils.getLocalString("noneSelectedMessage", "None selected"), Toast.LENGTH_LONG).show();
            return;
        }
        // The text starts as the button's message with user tags replaced from the logged-in
        // user's info; each value that isn't a file adds one line below it.
        StringBuilder text = new StringBuilder(UserLoginInfo.replaceUserTags(shareButton.getMessage(),
                SnappiiApplication.getInstance().getUserInfo()));
        ArrayList<Uri> files = new ArrayList<>();
        List<SValue> items = adapter.getItems();
        for (SValue value : items) {
            if (value instanceof SFileValue && StringUtils.isNotBlank(((SFileValue) value).getPath())) {
                Uri uri = Uri.parse(((SFileValue) value).getPath());
                // A path with no scheme or a file: scheme is a local file, exposed through the
                // FileProvider as a content URI; any other scheme is passed on unchanged.
                boolean localFile = uri.getScheme() == null || "file".equals(uri.getScheme());
                files.add(localFile ? FileUtils.convertUriForFileProvider(this, new File(uri.getPath())) : uri);
            } else {
                // Values that aren't files, and file values with a blank path, go into the text
                // through toString.
                text.append('\n').append(value.toString());
            }
        }

        Intent intent = new Intent(files.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(files.isEmpty() ? "text/plain" : "*/*");
        if (StringUtils.isNotBlank(shareButton.getEmailAddress())) {
            // EXTRA_EMAIL takes an array of addresses, here holding one.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{shareButton.getEmailAddress()});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, shareButton.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, text.toString());
        if (files.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, files.get(0));
        } else if (files.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        }
        // Lets the receiving app read the content URIs made by the FileProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, Utils.getLocalString("shareOptionsTitle", "Share")));
    }
}

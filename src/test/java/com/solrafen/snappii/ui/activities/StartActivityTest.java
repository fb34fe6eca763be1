package com.solrafen.snappii.ui.activities;

import android.graphics.Typeface;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.ui.view.STextInputView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * Start of the bundled app: its first tab, the side menu, and the theme's downloaded font.
 */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    @Rule
    public final AppRunner.Server stub = new AppRunner.Server();

    @Test
    public void opensTheFirstTabOfTheBundledApp() {
        TabBottomAppActivity main = AppRunner.start();

        assertEquals("New Task", main.getSupportActionBar().getTitle().toString());
        Menu menu = AppRunner.views(main.getWindow().getDecorView(), NavigationView.class).get(0).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        // Only the first seven titles and the last one are checked, so items between them can
        // change without a failure.
        assertEquals(Arrays.asList("New Task", "Tasks", "Calendar", "Map", "Chart", "Login", "Sign Up"), titles.subList(0, 7));
        assertEquals("Settings", titles.get(titles.size() - 1));
        STextInputView title = AppRunner.control(AppRunner.content(main), "new-task-title");
        assertNotNull(title);
        // The hint is read from the first EditText inside the STextInputView.
        assertEquals("What needs doing", AppRunner.views(title, EditText.class).get(0).getHint().toString());
    }

    @Test
    public void theThemesFontIsDownloadedAndKeptForAStartWithTheServerDown() throws Exception {
        TabBottomAppActivity main = AppRunner.start();
        // The font is cached under fonts/ by its name, without the .ttf of the served file.
        File cached = new File(main.getCacheDir(), "fonts/DejaVu Sans");
        // Byte equality with the served file shows the download was stored whole.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/DejaVu Sans.ttf")), Files.readAllBytes(cached.toPath()));
        assertGlobalFontIs(cached, main);

        // With the server stopped, the second start can get the font only from the cache.
        stub.server.stop();
        assertGlobalFontIs(cached, AppRunner.start());
    }

    /** The side menu's header shows its text in the theme's global font, the typeface of the file. */
    private static void assertGlobalFontIs(File font, TabBottomAppActivity main) {
        // The typeface is compared with one made from the cached file, so a fallback font fails
        // the check.
        assertEquals(Typeface.createFromFile(font), ((TextView) main.findViewById(R.id.user_name)).getTypeface());
    }
}

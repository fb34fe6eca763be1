package com.solrafen.snappii.ui.activities;

import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.widget.EditText;

import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.ui.view.STextInputView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void opensTheFirstTabOfTheBundledApp() {
        TabBottomAppActivity main = AppRunner.start();

        assertEquals("New Task", main.getSupportActionBar().getTitle().toString());
        Menu menu = AppRunner.views(main.getWindow().getDecorView(), NavigationView.class).get(0).getMenu();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals(Arrays.asList("New Task", "Tasks", "Calendar", "Map", "Chart", "Login", "Sign Up"), titles.subList(0, 7));
        assertEquals("Settings", titles.get(titles.size() - 1));
        STextInputView title = AppRunner.control(AppRunner.content(main), "new-task-title");
        assertNotNull(title);
        assertEquals("What needs doing", AppRunner.views(title, EditText.class).get(0).getHint().toString());
    }
}

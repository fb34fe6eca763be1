package com.solrafen.snappii.navigation;

import android.widget.EditText;

import com.solrafen.snappii.AppRunner;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.listeners.TabChanger;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SFormValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FormManagerTest {

    @Test
    public void eachTabKeepsItsStackAndBackReturnsToTheTabsRootAsLeft() {
        TabBottomAppActivity main = AppRunner.start();
        FormManager formManager = SnappiiApplication.getFormManager();
        // A draft is typed into the first tab's form. The check after back shows the form kept it
        // while another tab was shown.
        titleOf(main).setText("Draft");

        // a form opened from the first tab (as the login button does)
        formManager.pushForm(new SFormValue("login"));
        waitForForm(main, "login");
        // Each tab has its own stack. Tasks shows only its root (size 1). Returning to the first
        // tab shows login still on top of new-task (size 2), and back pops only login.
        new TabChanger().changeTab("tasks", null);
        waitForForm(main, "tasks");
        assertEquals(1, formManager.getCurrentTabSize());
        new TabChanger().changeTab("new-task", null);
        waitForForm(main, "login");
        assertEquals(2, formManager.getCurrentTabSize());

        main.onBackPressed();

        waitForForm(main, "new-task");
        assertEquals(1, formManager.getCurrentTabSize());
        assertEquals("Draft", titleOf(main).getText().toString());
    }

    private static void waitForForm(TabBottomAppActivity main, String controlId) {
        AppRunner.waitFor(() -> {
            for (FormView form : AppRunner.views(AppRunner.content(main), FormView.class)) {
                if (controlId.equals(form.getControlId())) {
                    return true;
                }
            }
            return false;
        });
    }

    private static EditText titleOf(TabBottomAppActivity main) {
        return AppRunner.views(AppRunner.control(AppRunner.content(main), "new-task-title"), EditText.class).get(0);
    }
}

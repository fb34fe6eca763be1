/*
 * Applies theme colour, title, up navigation and the settings and login menu items to an
 * activity's support action bar; subclasses name the menu resource through getMenu. Each call
 * wraps the activity afresh. When the activity is not an AppCompatActivity or has no support
 * action bar, wrap returns null and the call does nothing. Titles get the app typeface through a
 * span. Menu clicks either open settings or start a user change.
 */
package com.solrafen.snappii.application;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.view.Menu;
import android.view.MenuItem;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.navigation.FormManager;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public abstract class BaseActionBarPresenter implements ActionBarPresenter {

    @Override
    public void applyStyle(Activity activity, AppTheme appTheme) {
        ActionBarWrapper actionBar = wrap(activity);
        if (actionBar != null) {
            actionBar.setBackground(new ColorDrawable(appTheme.getNavBarColor()));
            actionBar.show();
        }
    }

    @Override
    public void setTitle(Activity activity, String title) {
        ActionBarWrapper actionBar = wrap(activity);
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    @Override
    public void setDisplayHomeAsUpEnabled(Activity activity, boolean showHomeAsUp) {
        ActionBarWrapper actionBar = wrap(activity);
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }

    @Override
    public void applyNavigation(Activity activity, boolean goNavigationEnabled) {
        setDisplayHomeAsUpEnabled(activity, goNavigationEnabled);
    }

    @Override
    public boolean processMenuItemClick(Activity activity, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_settings) {
            activity.startActivity(new Intent(activity, SettingsActivity.class));
            return true;
        } else if (id == R.id.menu_login) {
            changeUser(activity);
            return true;
        }
        // Returning false leaves any other menu item to the activity's own handling.
        return false;
    }

    @Override
    public void configureMenu(Activity activity, Menu menu, SnappiiAppModule appModule, Config config,
                              FormManager formManager, int currentNodeIndex) {
        // Clearing before inflating keeps items from being duplicated when the menu is rebuilt.
        menu.clear();
        activity.getMenuInflater().inflate(getMenu(), menu);
        // Both buttons appear only on the root of the first tab: node index 0 with at most one
        // form in the current tab. For example, index 0 with a tab size of 2 hides both.
        boolean onFirstTabRoot = currentNodeIndex == 0 && formManager.getCurrentTabSize() <= 1;
        MenuItem settings = menu.findItem(R.id.menu_settings);
        if (settings != null) {
            settings.setVisible(onFirstTabRoot && config.isShowSettingsButtonOnFirstTab());
            // Titles come from the app's localized strings, with the English text passed as the
            // second argument.
            settings.setTitle(Utils.getLocalString("settingsButton", "Settings"));
        }
        MenuItem login = menu.findItem(R.id.menu_login);
        if (login != null) {
            // Logged in means the credentials provider returns anything other than the EMPTY_USER
            // instance, compared by identity.
            boolean loggedIn = appModule.getUserCredentialsProvider().getUserInfo() != UserLoginInfo.EMPTY_USER;
            login.setVisible(onFirstTabRoot && config.isShowLoginButtonOnFirstTab());
            // Visibility ignores login state; only the title switches between logout and login.
            login.setTitle(loggedIn ? Utils.getLocalString("logoutButton", "Logout")
                    : Utils.getLocalString("loginButton", "Login"));
        }
    }

    private void changeUser(Activity activity) {
        // Reads the application's current user; anyone other than EMPTY_USER turns the click into
        // a logout confirmation.
        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        if (userInfo != UserLoginInfo.EMPTY_USER) {
            LoginUtils.logoutConfirmation(activity);
            return;
        }
        Config config = SnappiiApplication.getConfig();
        // A blank or missing default login form id, or no config at all, falls back to the
        // LoginFragment dialog.
        if (config != null && StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
            SnappiiApplication.getFormManager().pushForm(new SFormValue(config.getDefaultLoginFormId()));
        } else {
            FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
            LoginFragment fragment = new LoginFragment();
            fragment.setLoginListener(new LoginListener() {
                @Override
                public void onLogin(UserLoginInfo userInfo) {
                    // A sticky RefreshApplication event stays on the bus, so a subscriber that
                    // registers after the login still receives it.
                    EventBus.getDefault().postSticky(new BusMessages.RefreshApplication());
                }
            });
            fragment.show(transaction, "user_info_fragment");
        }
    }

    /**
     * A new wrapper is made on every call and carries the app typeface current at that moment, so
     * a font change shows from the next title set.
     */
    private static ActionBarWrapper wrap(Activity activity) {
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                SupportActionBarWrapper wrapper = new SupportActionBarWrapper(actionBar);
                wrapper.setTypeface(StylingUtils.getAppTypeFace());
                return wrapper;
            }
        }
        return null;
    }

    /**
     * Adapts the support ActionBar to ActionBarWrapper; the stored typeface is used only by
     * setTitle.
     */
    private static class SupportActionBarWrapper implements ActionBarWrapper {
        private final ActionBar actionBar;
        private Typeface typeface;

        SupportActionBarWrapper(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        @Override
        public void setTypeface(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void setBackground(Drawable background) {
            actionBar.setBackgroundDrawable(background);
        }

        @Override
        public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
            // Sets the home button's enabled state and the up indicator together from one flag.
            actionBar.setHomeButtonEnabled(showHomeAsUp);
            actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }

        @Override
        public void setTitle(String title) {
            // A null title becomes empty text, so the bar is cleared rather than failing.
            SpannableString text = new SpannableString(title == null ? "" : title);
            if (typeface != null) {
                text.setSpan(new TypefaceSpan(typeface), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            actionBar.setTitle(text);
        }

        @Override
        public void show() {
            actionBar.show();
        }
    }

    /**
     * Sets the typeface both when drawing and when measuring, so the title is laid out in the same
     * font it is drawn with.
     */
    private static class TypefaceSpan extends MetricAffectingSpan {
        private final Typeface typeface;

        TypefaceSpan(Typeface typeface) {
            this.typeface = typeface;
        }

        @Override
        public void updateDrawState(TextPaint paint) {
            paint.setTypeface(typeface);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            paint.setTypeface(typeface);
        }
    }
}

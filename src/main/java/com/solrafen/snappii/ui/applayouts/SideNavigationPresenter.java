/*
 * Drives a side-drawer navigation layout. setup fills the drawer header from the current user and
 * config, wires itself as the layout's user listener, then builds the menu through makeContent.
 * Menu items are grouped by divider controls. User taps either open a login flow, ask to confirm
 * logout, or open a profile editor, depending on whether the current user is the EMPTY_USER
 * instance.
 */
package com.solrafen.snappii.ui.applayouts;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.ActionBarPresenter;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.application.SnappiiAppModule;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.NavigationSettings;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.NavigationDivider;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.navigation.FormManager;
import com.solrafen.snappii.ui.drawable.AsyncDrawable;
import com.solrafen.snappii.ui.fragments.LoginFragment;
import com.solrafen.snappii.ui.fragments.UpdateUserFragment;
import com.solrafen.snappii.utils.LoginUtils;
import com.solrafen.snappii.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;

public class SideNavigationPresenter extends NavigationPresenterImpl implements SideNavigationLayout.OnUserChangeListener {

    public SideNavigationPresenter(SideNavigationLayout layout, SnappiiAppModule appModule) {
        super(layout, appModule);
    }

    @Override
    public void setup(AppCompatActivity activity, FormManager formManager, String formId) {
        // The layout view must be attached before the header and navigation calls below act on it.
        activity.setContentView(getLayout().getView());

        UserLoginInfo userInfo = getAppModule().getUserCredentialsProvider().getUserInfo();
        getLayout().setUserName(userInfo.getName());
        getLayout().setUserEmail(userInfo.getEmail());
        // Compares by identity, so only the EMPTY_USER instance itself is shown as signed out.
        getLayout().setUserStatus(userInfo != UserLoginInfo.EMPTY_USER);

        boolean showLoginButton = getAppModule().getConfig() != null && getAppModule().getConfig().isShowLoginButtonOnFirstTab();
        getLayout().setShowLoginButton(showLoginButton);
        getLayout().setUserChangeListener(this);

        NavigationSettings ns = getAppModule().getConfig().getNavigationSettings();
        AsyncDrawable headerDrawable = new AsyncDrawable(ns.getHeaderImageUrl());
        getLayout().setHeaderImage(headerDrawable);
        boolean showUserInfo = ns.isShowSideNavigationUserInfo();
        getLayout().setShowUserInfo(showUserInfo);

        // Runs before makeContent, so the drawer toggle is in place before the tabs are added.
        getLayout().applyActionBarNavigation(activity);

        makeContent(formManager, activity, formId);
    }

    @Override
    public void applyNavigation(Activity activity, ActionBarPresenter actionBarPresenter, boolean applyNavigation) {
        // The action bar presenter is always told to apply navigation; the flag only decides
        // whether the hamburger toggle is enabled.
        actionBarPresenter.applyNavigation(activity, true);
        getLayout().setHamburgerEnabled(applyNavigation);
    }

    @Override
    protected SideNavigationLayout getLayout() {
        return (SideNavigationLayout) super.getLayout();
    }

    @Override
    protected void makeContent(FormManager formManager, AppCompatActivity activity, String startFormId) {
        // The settings tab is added after the base class builds the tabs, so it comes after them
        // in the menu.
        super.makeContent(formManager, activity, startFormId);
        boolean showSettings = getAppModule().getConfig() != null && getAppModule().getConfig().isShowSettingsButtonOnFirstTab();
        if (showSettings) {
            getLayout().addSettingsTab(activity);
        }
    }

    @Override
    List<NavigationPresenterImpl.SMenuItem> getAvailableTabs(Config config, Iterable<Control> controls) {
        List<NavigationPresenterImpl.SMenuItem> res = new ArrayList<>();
        int groupId = 100;
        for (Control c : controls) {
            if (c instanceof NavigationDivider) {
                groupId += 100;
            } else {
                res.add(new NavigationPresenterImpl.SMenuItem(groupId, c));
            }
        }
        return res;
    }

    @Override
    public void onUserChange() {
        if (getAppModule().getUserCredentialsProvider().getUserInfo() == UserLoginInfo.EMPTY_USER) {
            Config config = getAppModule().getConfig();
            if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
                SFormValue formValue = new SFormValue(config.getDefaultLoginFormId());
                SnappiiApplication.getFormManager().pushForm(formValue);
            } else {
                // Assumes the layout view's context is an Activity; the cast fails otherwise.
                Activity a = (Activity) getLayout().getView().getContext();
                FragmentTransaction tr = a.getFragmentManager().beginTransaction();
                LoginFragment fragment = new LoginFragment();
                fragment.setLoginListener(new LoginListener() {
                    @Override
                    public void onLogin(UserLoginInfo userInfo) {
                        // A successful login triggers a full app refresh rather than only a header
                        // update, so all content reloads for the new user.
                        refreshApp();
                    }
                });
                fragment.show(tr, "user_info_fragment");
            }
        } else {
            LoginUtils.logoutConfirmation(getLayout().getView().getContext());
        }
    }

    @Override
    public void onUserInfoClick() {
        if (getAppModule().getUserCredentialsProvider().getUserInfo() != UserLoginInfo.EMPTY_USER) {
            Activity a = (Activity) getLayout().getView().getContext();
            UpdateUserFragment fragment = new UpdateUserFragment();
            fragment.setLoginListener(new LoginListener() {
                @Override
                public void onLogin(UserLoginInfo userInfo) {
                    getLayout().setUserName(userInfo.getName());
                    getLayout().setUserEmail(userInfo.getEmail());
                }
            });
            // Uses the same tag as the login dialog, so only one of the two dialogs is identified
            // by it at a time.
            fragment.show(a.getFragmentManager(), "user_info_fragment");
        }
    }

    protected void refreshApp() {
        // Posted as sticky, so EventBus keeps the latest RefreshApplication and delivers it to
        // subscribers that register after the post.
        EventBus.getDefault().postSticky(new BusMessages.RefreshApplication());
    }

}

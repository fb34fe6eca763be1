/*
 * Wraps the activity's root view in an inflated drawer layout whose NavigationView holds one tab
 * per control, an optional settings entry and a header with user name, email and an account
 * button. addTabs gives each tab the menu id 1000 plus its position and records the control id
 * under that menu id. A tap on a menu item, or a call to setCurrentTab, looks that id up and
 * reports the position and control id to the tab listener. Colors and fonts come from the layout
 * provider once, in the constructor. applyActionBarNavigation sets drawerLayout and hamburger, so
 * it must run before any method that opens, closes or toggles the drawer.
 */
package com.solrafen.snappii.ui.applayouts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.ui.activities.settings.SettingsActivity;
import com.solrafen.snappii.ui.drawable.AsyncDrawable;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SideNavigationLayout implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, NavigationLayout {

    private final ViewGroup navigationLayout;
    private NavigationView navigationView;
    private final View navigationHeader;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle hamburger;
    /**
     * Maps a menu item id (1000 + position) to its control id. addTabs fills it and clear empties
     * it, so ids with no entry, such as the settings item, are never reported as tabs.
     */
    private Map<Integer, String> itemIdToControlIdMap = new HashMap<>();
    private final TextView userName, userEmail;
    private final ImageView accountSwitcher;
    private OnTabChangeListener listener;
    private OnUserChangeListener userChangeListener;
    private final RootViewHolder holder;
    private DecorationLayoutProvider layoutProvider;

    public SideNavigationLayout(RootViewHolder holder, DecorationLayoutProvider layoutProvider) {
        this.holder = holder;
        this.layoutProvider = layoutProvider;
        // The inflated root becomes the view this class returns, and it is later cast to
        // DrawerLayout.
        this.navigationLayout = (ViewGroup) LayoutInflater.from(holder.getRootView().getContext())
                .inflate(R.layout.navigation_side_app_layout, null);

        // Index 0 puts the app's content before the navigation view, so the drawer is drawn above
        // it.
        navigationLayout.addView(holder.getRootView(), 0);
        navigationView = (NavigationView) navigationLayout.findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(this);
        navigationHeader = navigationView.getHeaderView(0);
        userName = (TextView) navigationHeader.findViewById(R.id.user_name);
        userEmail = (TextView) navigationHeader.findViewById(R.id.user_email);
        userName.setOnClickListener(this);
        userEmail.setOnClickListener(this);

        userName.setTextColor(layoutProvider.getHeaderColor());
        userEmail.setTextColor(layoutProvider.getHeaderColor());
        userName.setTypeface(layoutProvider.getHeaderFont());
        userEmail.setTypeface(layoutProvider.getHeaderFont());

        accountSwitcher = (ImageView) navigationHeader.findViewById(R.id.account_switcher);
        accountSwitcher.setOnClickListener(this);
        accountSwitcher.setColorFilter(layoutProvider.getHeaderColor(), PorterDuff.Mode.SRC_IN);

        // Reaches the design library's internal RecyclerView by its resource id, because only that
        // list can take an item decoration.
        final NavigationMenuView navigationMenuView = (NavigationMenuView) navigationView.findViewById(android.support.design.R.id.design_navigation_view);
        navigationMenuView.addItemDecoration(new DividerItemDecoration(layoutProvider.getDividerColor()));

        holder.getContentView().setBackgroundColor(layoutProvider.getBackgroundColor());
        navigationView.setItemTextColor(layoutProvider.getItemTextColor());
        navigationView.setItemIconTintList(layoutProvider.getItemIconTintList());
        navigationView.setItemBackground(layoutProvider.getItemBackground());
        navigationView.setBackgroundColor(layoutProvider.getNavigationBackgroundColor());
    }

    @Override
    public View getView() {
        return navigationLayout;
    }

    @Override
    public void clear() {
        itemIdToControlIdMap.clear();
        navigationView.getMenu().clear();
    }

    @Override
    public void setCurrentTab(int position) {
        // Position 0 becomes id 1000, which notifyTabChanged maps back to changeTab(0, controlId).
        // The item at that menu index is then checked whether or not a listener was notified.
        notifyTabChanged(position + 1000);
        navigationView.getMenu().getItem(position).setChecked(true);
    }

    /**
     * On every draw, paints the first child of each visible subheader row with the provider's
     * divider color.
     */
    private class DividerItemDecoration extends RecyclerView.ItemDecoration {

        final int dividerColor;

        public DividerItemDecoration(int dividerColor) {
            this.dividerColor = dividerColor;
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            super.onDraw(c, parent, state);

            final RecyclerView.LayoutManager lm = parent.getLayoutManager();
            // Each row below gets a fresh copy from this drawable's constant state, so no two
            // views share one drawable instance.
            final Drawable divider = new ColorDrawable(dividerColor);

            // Only attached children are scanned, so rows that scroll into view are colored on the
            // next draw.
            for (int i = 0; i < parent.getChildCount(); ++i) {
                final View view = parent.getChildAt(i);
                final int viewType = lm.getItemViewType(view);

                // view type 2 is the navigation menu's subheader (divider) row
                if (2 == viewType && view instanceof ViewGroup) {
                    final ViewGroup layout = (ViewGroup) view;
                    if (layout.getChildCount() >= 1) {
                        ViewUtils.setBackgroundDrawable(layout.getChildAt(0), divider.getConstantState().newDrawable());
                    }
                }
            }
        }
    }

    protected void applyActionBarNavigation(final AppCompatActivity activity) {
        // Relies on the inflated navigation layout being a DrawerLayout; the drawer-dependent
        // methods below use this field.
        drawerLayout = (DrawerLayout) navigationLayout;
        final AppCompatActivity finalActivity = activity;
        // The two zeros are the open and close description resources passed to the toggle.
        hamburger = new ActionBarDrawerToggle(activity, drawerLayout, 0, 0) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Hides the soft keyboard when the drawer opens, so it does not stay over the
                // menu.
                View currentFocusedView = finalActivity.getCurrentFocus();
                if (currentFocusedView != null) {
                    Utils.hideKeyboard(finalActivity, currentFocusedView);
                }
            }
        };
        hamburger.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerListener(hamburger);
        // syncState is posted so that it runs after layout, letting the indicator match the
        // drawer's real state.
        navigationLayout.post(new Runnable() {
            @Override
            public void run() {
                hamburger.syncState();
            }
        });
        activity.getSupportActionBar().setHomeButtonEnabled(true);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean optionsItemSelected(MenuItem item) {
        // True only when the toggle handled the item, that is, the home button opened or closed
        // the drawer.
        return hamburger.onOptionsItemSelected(item);
    }

    @Override
    public boolean backButtonPressed() {
        return closeDrawer();
    }

    /**
     * Returns true only if the start drawer was open, which lets a back press be used up by
     * closing it.
     */
    private boolean closeDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
            return true;
        }
        return false;
    }

    @Override
    public void setTabListener(OnTabChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Each call adds another centered TextView that fills the content view; the text size is taken
     * as pixels.
     */
    @Override
    public void showEmptyMessage(String emptyMessage, float messageTextSize) {
        Context context = holder.getContentView().getContext();
        TextView messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTextSize);
        messageView.setText(emptyMessage);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(layoutProvider.getTextColor());
        messageView.setTypeface(layoutProvider.getHeaderFont());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        holder.getContentView().addView(messageView, layoutParams);
    }

    public void setUserChangeListener(OnUserChangeListener userChangeListener) {
        this.userChangeListener = userChangeListener;
    }

    /**
     * The drawer closes for every item. The settings item starts SettingsActivity. Any other item
     * is shown as selected only when notifyTabChanged finds its control id and a listener.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        drawerLayout.closeDrawers();
        int id = menuItem.getItemId();
        if (id == R.id.menu_settings) {
            openSettings();
            return true;
        }

        return notifyTabChanged(id);
    }

    /**
     * Inflates the extra menu into the same menu as the tabs. The title is localized, falling back
     * to the inflated title, and takes the app theme's global font.
     */
    protected void addSettingsTab(AppCompatActivity activity) {
        final Menu menu = navigationView.getMenu();
        MenuInflater menuInflater = activity.getMenuInflater();
        menuInflater.inflate(R.menu.navigation_additional_menu, menu);
        MenuItem settingsMenuItem = menu.findItem(R.id.menu_settings);
        if (settingsMenuItem != null) {
            settingsMenuItem.setTitle(Utils.getLocalString("settingsButton", String.valueOf(settingsMenuItem.getTitle())));
            applyFontToMenuItem(settingsMenuItem, SnappiiApplication.getAppTheme().getGlobalFont());
        }
    }

    private void openSettings() {
        Context context = navigationView.getContext();
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    /**
     * Subtracting 1000 restores the position, e.g. id 1003 gives position 3. Returns false for an
     * unmapped id or when no listener is set.
     */
    private boolean notifyTabChanged(int id) {
        String controlId = itemIdToControlIdMap.get(id);
        if (controlId != null && listener != null) {
            listener.changeTab(id - 1000, controlId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Numbering starts at 0 on every call, so a second call without clear reuses ids 1000 and up
     * and overwrites their map entries.
     */
    @Override
    public void addTabs(List<NavigationPresenterImpl.SMenuItem> items) {
        final Menu menu = navigationView.getMenu();
        int n = 0;
        for (NavigationPresenterImpl.SMenuItem item : items) {
            int groupId = item.groupId;
            Control control = item.control;

            // Makes the group checkable but not exclusive, so checking one item does not uncheck
            // the others in its group.
            menu.setGroupCheckable(groupId, true, false);
            // The order argument equals the position, so the items keep the list's order.
            MenuItem menuItem = menu.add(groupId, n + 1000, n, control.getName());
            applyFontToMenuItem(menuItem, control.getCustomFontName());

            // The icon is an AsyncDrawable built from the control's image URL.
            menuItem.setIcon(new AsyncDrawable(control.getImageUrl()));
            itemIdToControlIdMap.put(n + 1000, control.getControlId());
            menuItem.setCheckable(true);

            n++;
        }
    }

    private void applyFontToMenuItem(MenuItem mi, String customFontName) {
        // A span over the whole title applies the named font to the menu text.
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new STypefaceSpan(customFontName), 0, mNewTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mi.setTitle(mNewTitle);
    }



    public void setUserName(String userName) {
        this.userName.setText(userName);
    }

    public void setUserEmail(String userEmail) {
        this.userEmail.setText(userEmail);
    }

    public void setShowUserInfo(boolean showUserInfo) {
        userName.setVisibility(showUserInfo ? View.VISIBLE : View.GONE);
        userEmail.setVisibility(showUserInfo ? View.VISIBLE : View.GONE);
    }

    /**
     * Swaps the icon and the localized description together, so a logged-in user sees a logout
     * action and a logged-out user a login action.
     */
    public void setUserStatus(boolean isUserLoggedIn) {
        accountSwitcher.setImageResource(isUserLoggedIn ? R.drawable.ic_logout_48dp : R.drawable.ic_login_48dp);
        accountSwitcher.setContentDescription(Utils.getLocalString(isUserLoggedIn ? "logoutButton" : "loginButton"));
    }

    public void setShowLoginButton(boolean showLoginButton) {
        accountSwitcher.setVisibility(showLoginButton ? View.VISIBLE : View.GONE);
    }

    public void setHeaderImage(Drawable headerBackgroundDrawable) {
        // Guards against a header that has no view.
        if (navigationHeader != null) {
            ViewUtils.setBackgroundDrawable(navigationHeader, headerBackgroundDrawable);
        }
    }

    public void setHamburgerEnabled(boolean enable) {
        // Requires applyActionBarNavigation to have created the toggle first.
        hamburger.setDrawerIndicatorEnabled(enable);
    }

    @Override
    public void onClick(View v) {
        // The account button reports onUserChange, and a tap on the name or email reports
        // onUserInfoClick. Without a listener the drawer stays open and nothing is reported.
        if (v.getId() == R.id.account_switcher) {
            if (userChangeListener != null) {
                closeDrawer();
                userChangeListener.onUserChange();
            }
        } else if (userChangeListener != null) {
            closeDrawer();
            userChangeListener.onUserInfoClick();
        }
    }

    public interface OnUserChangeListener {
        void onUserChange();

        void onUserInfoClick();
    }
}

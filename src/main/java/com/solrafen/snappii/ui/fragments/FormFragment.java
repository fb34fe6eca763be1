/*
 * Hosts a FormView in a platform fragment, registers itself as the form's login, title and menu
 * callback, and builds or restores the form's state through FormFragmentHelper from the fragment
 * arguments and the saved bundle. Lifecycle callbacks pass resume, pause and destroy on to the
 * form view and to the SAds ad layer. On resume, finished activity results collected by
 * ActivityResultBus are handed to the form. The options menu is rebuilt on every prepare: custom
 * items supplied through AppMenuProvider go in group 1000 with ids from 1001, and standard items
 * go in group 100 with ids 101 to 104, chosen by the kind of control shown. formView is null
 * before onCreateView succeeds and after onDestroyView, so many callbacks check it first.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.ads.SAds;
import com.solrafen.snappii.application.activityresultbus.ActivityResultBus;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AdSettings;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.interfaces.LoginListener;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.ui.CustomMenuItem;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.ui.view.form.FormViewLayout;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class FormFragment extends Fragment implements LoginListener, AppMenuProvider, FormView.NeedLoginListener, FormView.OnChangeTitleListener {

	/**
	 * Set in onCreateView and cleared in onDestroyView; null also when the config was missing at
	 * view creation.
	 */
	private FormView formView = null;

	private List<CustomMenuItem> customMenuItems = new ArrayList<>();

	/**
	 * Maps generated menu item ids to the actions of customMenuItems; cleared and refilled on each
	 * fillCustomMenuItems call.
	 */
	private HashMap<Integer, Runnable> customMenuItemsActions = new HashMap<>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Timber.d("onCreate");
		// Without this, the framework would not call onCreateOptionsMenu and onPrepareOptionsMenu
		// for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		Timber.d("onCreateView");
		final Config config = SnappiiApplication.getConfig();
		// With no config, no view is built and formView stays null, so the later lifecycle and
		// menu callbacks skip the form.
		if (config == null) {
			Timber.d("Config is null");
			return null;
		} else {
			View root = inflater.inflate(R.layout.base_fragment, container, false);
			formView = (FormView) root.findViewById(R.id.form_view);
			formView.setNeedLoginListener(this);
			formView.setChangeTitleListener(this);
			formView.setAppMenuProvider(this);
			FormFragmentHelper helper = new FormFragmentHelper(getArguments());
			// The key "mainSaveState" must match the one written in onSaveInstanceState, or a
			// recreated fragment would start from a fresh state.
			if (savedInstanceState != null) {
				Serializable state = savedInstanceState.getSerializable("mainSaveState");
				helper.restoreState(formView, config, state);
			} else {
				helper.initNewState(formView, config);
			}
			return root;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Timber.d("onViewCreated");
		NavigationAction action = (NavigationAction) getArguments().get("action_to");
		// Ads are only considered for these navigation actions; the cast below requires the root
		// of base_fragment to be a FormViewLayout.
		if (action == NavigationAction.DEFAULT
				|| action == NavigationAction.CHANGE_TAB
				|| action == NavigationAction.ADVANCED_CONTROL_ADD_OR_EDIT
				|| action == NavigationAction.ADVANCED_CONTROL_ENTER_DETAIL_VIEW
				|| action == NavigationAction.NAVIGATION_BUTTON_CLICK) {
			showAd((FormViewLayout) view);
		}
	}


	@Override
	public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
		super.onCreateOptionsMenu(optionsMenu, inflater);
		Timber.d("onCreateOptionsMenu");
		Config config = SnappiiApplication.getConfig();
		if (config == null || formView == null) {
			return;
		}
		String title = formView.getTitle();
		// An empty or null form title falls back to the application name.
		if (StringUtils.isEmpty(title)) {
			title = config.getAppName();
		}
		SnappiiApplication.getInstance().getAppModule().getActionBarPresenter().setTitle(getActivity(), title);
	}

	@Override
	public void onResume() {
		Timber.d("onResume");
		if (formView != null) {
			// Results are delivered before formView.onResume, so the form sees them when it
			// resumes.
			sendActivityResults();
			formView.onResume();
		}
		SAds.resume();

		super.onResume();
	}

    public void sendActivityResults() {
        formView.sendActivityResults(getActivityResults());
    }

    private Collection<SBundle> getActivityResults() {
        final ActivityResultBus activityResultBus = ActivityResultBus.getInstance();
        final Map<Integer, SBundle> results = activityResultBus.getFinishedResults();
		// The bus is cleared after reading, so a later resume does not hand the same results over
		// again.
		activityResultBus.clearFinishedResults();
        return results.values();
    }

	@Override
	public void onDestroyView() {
		Timber.d("onDestroyView");
		if (formView != null) {
			// Listeners are detached before the view is dropped, so the form view keeps no
			// reference back to this fragment.
			formView.setNeedLoginListener(null);
			formView.setChangeTitleListener(null);
			formView.setAppMenuProvider(null);
			formView.onDestroyView();
		}
		SAds.destroy();
		formView = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Registers the destroyed fragment with the application's ref watcher.
		SnappiiApplication.getRefWatcher(getActivity()).watch(this);
	}

	@Override
	public void onPause() {
		Timber.d("onPause");
		if (formView != null) {
			formView.onPause();
		}
		SAds.pause();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Timber.d("onSaveInstanceState");
		if (formView != null) {
			// Nothing is saved when the form view is gone, and restoreState then gets a null
			// state.
			savedInstanceState.putSerializable("mainSaveState", getFormState());
		}
		super.onSaveInstanceState(savedInstanceState);
	}

	private void showAd(final FormViewLayout root) {
		// Each early return below also skips the banner, not just the interstitial.
		if (!Utils.isConnected())
			return;
		SnappiiApplication app = SnappiiApplication.getInstance();
		Config config = SnappiiApplication.getConfig();
		if (config == null) {
			return;
		}
		if (PurchaseHelper.isAdRemovePurchased()) {
			return;
		}
		InterstitialAdSettings interstitialSettings = config.getInterstitialAdSettings();
		// A bound of zero or less disables interstitials. Otherwise, with a bound of 3, a stored
		// count of 3 shows the ad and resets the count to 0, while a count of 2 shows nothing.
		if (interstitialSettings != null && interstitialSettings.getRandomBound() > 0) {
			int count = app.getAdBoundsCount();
			if (count >= interstitialSettings.getRandomBound()) {
				SAds.showInterstitial(getActivity(), interstitialSettings.getAdUnitId());
				Timber.d("Ad show: " + count + " : " + formView.getControl().toString());
				app.setAdBoundsCount(0);
			}
		}

		AdSettings adSettings = formView.getControl().getAdSettings();
		if (adSettings != null && adSettings.isShowFixedBannerAd()) {
			// Any other position value leaves the banner slot at its default place.
			if ("bottom".equals(adSettings.getFixedPosition())) {
				// place the banner below the form
				root.setAdditionalViewPosition(1);
			}
			SAds.showBanner(root, adSettings.getAdUnitId());
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Three states: null means not handled here and defers to the superclass. An unknown id in
		// group 100 also ends up null.
		Boolean needConsume = null;
		if (menuItem.getItemId() == android.R.id.home) {
			goBack();
			needConsume = true;
		} else if (menuItem.getGroupId() == 1000) {
			// custom menu items
			Runnable menuItemRunnable = customMenuItemsActions.get(menuItem.getItemId());
			if (menuItemRunnable != null) {
				menuItemRunnable.run();
			}
			// Group 1000 items are consumed even when no action is mapped, as for a submenu
			// holder.
			needConsume = true;
		} else if (menuItem.getGroupId() == 100) {
			// standard menu items: 101 submit, 102 clear, 103 save, 104 reset
			switch (menuItem.getItemId()) {
				case 101:
					formView.formSubmit();
					needConsume = true;
					break;
				case 102:
					// Clear and reset also drop the saved data, so it does not come back when the
					// form is reopened.
					formView.formClear(true);
					formView.resetSavedData();
					needConsume = true;
					break;
				case 103:
					formView.formSave();
					needConsume = true;
					break;
				case 104:
					formView.reset(true);
					formView.resetSavedData();
					needConsume = true;
					break;
			}
		}

		if (needConsume == null) {
			return super.onOptionsItemSelected(menuItem);
		}
		return needConsume;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Custom items are rebuilt even without a form view; standard items need the form's
		// control.
		fillCustomMenuItems(menu);
		if (formView != null) {
			fillStandardMenuItems(menu);
		}
	}

	private void fillCustomMenuItems(Menu menu) {
		customMenuItemsActions.clear();
		// Ids start at 1001. For a leaf A followed by B with two children, A gets 1001, B's holder
		// 1002 and the children 1003 and 1004. The holder id has no action entry.
		Utils.Sequence itemIdSequence = new Utils.Sequence(1001);
		// The group is removed first, so repeated prepares do not add duplicate items.
		menu.removeGroup(1000);
		for (CustomMenuItem item : customMenuItems) {
			if (item.subMenu.isEmpty()) {
				int menuItemId = itemIdSequence.next();
				createMenuOption(menu, 1000, menuItemId, item.title, item.icon);
				customMenuItemsActions.put(menuItemId, item.action);
			} else {
				MenuItem submenuHolder = createMenuSubMenuHolder(menu, 1000, itemIdSequence.next(), item.title, item.icon);
				for (CustomMenuItem subItem : item.subMenu) {
					int menuItemId = itemIdSequence.next();
					createMenuOption(submenuHolder.getSubMenu(), 1000, menuItemId, subItem.title, subItem.icon);
					customMenuItemsActions.put(menuItemId, subItem.action);
				}
			}
		}
	}

	private void fillStandardMenuItems(Menu menu) {
		menu.removeGroup(100);
		final String saveLabel = Utils.getLocalString("saveButton", "Save");
		final String clearLabel = Utils.getLocalString("clearButton", "Clear");
		String submitLabel = Utils.getLocalString("submitButton", "Submit");
		final String resetLabel = Utils.getLocalString("resetButton", "Reset");
		boolean shouldAddSaveMenu = false;
		boolean shouldAddClearMenu = false;
		boolean shouldAddSubmitMenu = false;
		boolean shouldAddResetMenu = false;
		// Each branch only sets flags. Items are added afterwards in the fixed order save, clear,
		// submit, reset.
		if (PdfFormControl.isPdfFormControl(formView.getControl())) {
			final PdfFormControl pdfControl = PdfFormControl.getPdfControl(formView.getControl());
			final NavigationAction action = (NavigationAction) getArguments().get("action_to");
			// A PDF opened for upload editing offers Save; any other action offers Submit.
			if (action == NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT){
				shouldAddSaveMenu = true;
			} else {
				shouldAddSubmitMenu = true;
				// A configured label replaces the localized default only when it is not blank.
				if (StringUtils.isNotBlank(pdfControl.getSubmitButtonLabel())) {
					submitLabel = pdfControl.getSubmitButtonLabel();
				}
			}
			shouldAddClearMenu = pdfControl.isShowClearButton();
			shouldAddResetMenu = pdfControl.isShowResetButton();
		} else if (formView.getControl() instanceof UniversalForm) {
			UniversalForm universalControl = (UniversalForm) formView.getControl();
			// A calculator form shows only Clear and ignores its submit, save and reset settings.
			if (universalControl.isCalculator()) {
				shouldAddClearMenu = true;
			} else {
				// Submit is offered only when the button is enabled and either appears on each
				// page or the user is on the last page.
				if (universalControl.isShowSubmitButton() &&
						(universalControl.isSubmitButtonOnEachPage() || isOnLastPage())) {
					// submit button type 16 shows submit, 32 shows save
					shouldAddSubmitMenu = universalControl.getSubmitButtonType() == 16;
					// Any submit button type other than 16 or 32 adds neither item.
					shouldAddSaveMenu = universalControl.getSubmitButtonType() == 32;
					if (StringUtils.isNotBlank(universalControl.getSubmitButtonLabel())) {
						submitLabel = universalControl.getSubmitButtonLabel();
					}
				}
				shouldAddClearMenu = universalControl.isShowClearButton();
				shouldAddResetMenu = universalControl.isShowResetButton();
			}
		} else if (formView.getControl() instanceof AbstractTableInput) {
			AbstractTableInput tableControl = (AbstractTableInput) formView.getControl();
			// Table inputs always offer Save; Clear and Reset follow the control's flags.
			shouldAddSaveMenu = true;
			shouldAddClearMenu = tableControl.isShowClearButton();
			shouldAddResetMenu = tableControl.isShowResetButton();
		} else if (TableSelectionControl.isTableSelectionControl(formView.getControl())) {
			shouldAddSaveMenu = true;
		} else if (formView.getControl() instanceof AbstractListInput) {
			shouldAddSaveMenu = true;
			shouldAddClearMenu = true;
		}

		if (shouldAddSaveMenu) {
			createMenuOption(menu, 100, 103, saveLabel, null);
		}
		if (shouldAddClearMenu) {
			createMenuOption(menu, 100, 102, clearLabel, null);
		}
		if (shouldAddSubmitMenu) {
			createMenuOption(menu, 100, 101, submitLabel, null);
		}
		if (shouldAddResetMenu) {
			createMenuOption(menu, 100, 104, resetLabel, null);
		}
	}

	private MenuItem createMenuSubMenuHolder(Menu menu, int groupId, int itemId, String title, Drawable icon) {
		// The submenu's holder item is returned so that callers add the child options to
		// holder.getSubMenu().
		MenuItem holder = menu.addSubMenu(groupId, itemId, 0, title).getItem();
		if (StringUtils.isNotBlank(title)) {
			// Both helpers force items into the action bar; a blank title gives an icon-only item.
			holder.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			holder.setTitle(title);
		} else {
			holder.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		if (icon != null) {
			holder.setIcon(icon);
		}
		return holder;
	}

	private MenuItem createMenuOption(Menu menu, int groupId, int itemId, String title, Drawable icon) {
		MenuItem menuItem = menu.add(groupId, itemId, 0, title);
		if (StringUtils.isNotBlank(title)) {
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menuItem.setTitle(title);
		} else {
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		if (icon != null) {
			menuItem.setIcon(icon);
		}

		return menuItem;
	}

	private boolean isOnLastPage() {
		final List<SnappiiPage> pages = formView.getControl().getPages();
		final int currentPage = formView.getCurrentPage();
		// A form without a page list counts as on its last page. With 3 pages, current page 2 is
		// last; an empty list is never last unless the current page is -1.
		return pages == null || currentPage == pages.size() - 1;
	}

	public FormView.State getFormState() {
		return formView.getState();
	}

	@Override
	public void needLogin() {
		// Form data is stored before leaving for login, so it can be restored afterwards.
		formView.storeFormDataToDatabase();
		final Config config = SnappiiApplication.getConfig();
		final String controlId = config.getDefaultLoginFormId();
		// With no default login form configured, a LoginFragment dialog is shown with this
		// fragment as listener, and onLogin then resubmits. Otherwise the configured login form is
		// pushed.
		if (StringUtils.isBlank(controlId)) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			LoginFragment newFragment = new LoginFragment();
			newFragment.setLoginListener(this);
			newFragment.show(ft, "dialog");
		} else {
			SFormValue formValue = new SFormValue(controlId);
			SnappiiApplication.getFormManager().pushForm(formValue);
		}

	}

	@Override
	public void onChangeTitle(boolean needInvalidateOptionsMenu, String title) {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		SnappiiApplication.getInstance().getAppModule().getActionBarPresenter().setTitle(activity, title);
		if (needInvalidateOptionsMenu) {
			activity.invalidateOptionsMenu();
		}
	}

	@Override
	public void onLogin(UserLoginInfo userInformation) {
		// Resubmits the form after a successful login from the dialog.
		formView.formSubmit();
	}

	public boolean goBack() {
		if (formView != null) {
			// The form handles back first, for example for its own internal navigation.
			if (this.formView.onBackButtonPressed()) {
				return true;
			}
		}
		boolean handled = false;
		// Only when the current tab holds more than one form does it save and go back. Returning
		// false leaves back handling to the caller.
		if (formView != null && SnappiiApplication.getFormManager().getCurrentTabSize() > 1) {
			handled = true;
			formView.saveAndBack(false);
		}
		return handled;
	}

	@Override
	public void addCustomMenuItem(CustomMenuItem customMenuItem) {
		customMenuItems.add(customMenuItem);
		// Invalidating the menu makes the framework call onPrepareOptionsMenu, which rebuilds the
		// custom items.
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void addCustomMenuItems(List<CustomMenuItem> customMenuItems) {
		this.customMenuItems.addAll(customMenuItems);
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void clearAllCustomMenuItems() {
		// Invalidates only when something was actually removed.
		if (!customMenuItems.isEmpty()) {
			customMenuItems.clear();
			getActivity().invalidateOptionsMenu();
		}
	}

	public void saveFormData(Executor executor) {
		formView.saveFormData(executor, true);
	}

	public void notifyUnfinishedSubmissionsChanged() {
		// Guarded because this can be called while no view exists.
		if (formView != null) {
			formView.notifyUnfinishedSubmissionsChanged();
		}
	}
}

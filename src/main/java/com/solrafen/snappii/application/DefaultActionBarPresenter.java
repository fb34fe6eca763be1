/*
 * Supplies the main_menu resource as the action bar menu.
 */
package com.solrafen.snappii.application;

import com.snappii_corp.task_manager.R;

public class DefaultActionBarPresenter extends BaseActionBarPresenter {

	@Override
	public int getMenu() {
		return R.menu.main_menu;
	}
}

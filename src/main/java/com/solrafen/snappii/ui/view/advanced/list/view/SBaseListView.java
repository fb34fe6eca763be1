/*
 * Base view for advanced lists and galleries. init builds a vertical layout: a toolbar over a
 * content frame that holds the subclass's sub view, an empty message and a progress spinner. An
 * AdvancedListPresenter, set through setPresenter, loads the data and calls back through
 * initAdapter, showLoading, onDataLoaded and the item notifications. This view in turn forwards
 * cell clicks, toolbar actions, scrolls and data source invalidations to the presenter. The
 * toolbar mode sets the cells' state: 0 plain, 1 selection, 2 edit and delete. The first visible
 * position is saved as state and restored after the next load.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.interfaces.HasSerializableState;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ViewLifecycleListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.fragments.SortFragment;
import com.solrafen.snappii.ui.listeners.AdvancedSearchClickListener;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.Executor;
import com.solrafen.snappii.ui.listeners.sbuttonlisteners.SButtonActionFactory;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.DefaultValueFormulasManager;
import com.solrafen.snappii.ui.view.SBundle;
import com.solrafen.snappii.ui.view.SSearchable;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.WaitActivityResult;
import com.solrafen.snappii.ui.view.advanced.list.presenter.AdvancedListPresenter;
import com.solrafen.snappii.ui.view.advanced.list.presenter.CheckableDataProvider;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The base of the advanced lists and galleries: a toolbar over the cells of a data source's rows, which the
 * presenter loads page by page. The toolbar adds, edits, shares, sorts and searches the rows.
 */
public abstract class SBaseListView<SVALUE extends SValue> extends FrameLayout implements SView<SVALUE>,
        AdvancedControlView, Refreshable, ViewLifecycleListener, HasSerializableState, WaitActivityResult,
        SSearchable, DataSourceInvalidateListener, CellViewAdapter.Listener, ToolbarView.ActionListener,
        ToolbarView.StateCallback {

    /**
     * Receives the current search text, with this list's control id as the filter moniker, when a
     * search starts.
     */
    public interface SearchListener {
        void onSearchStarted(String searchText, String filterMoniker);
    }

    /**
     * Created in getToolbarLayout; the methods that use it check for null in case a subclass
     * builds its toolbar another way.
     */
    protected ToolbarViewWrapper toolbarView;

    private AdvancedControl advancedControl;
    private DetailView detailView;
    private ItemEditView editView;
    private AdvancedListPresenter presenter;
    /**
     * Null until initAdapter runs, and most item callbacks use it unchecked, so the presenter has
     * to call initAdapter before sending data.
     */
    private CellViewAdapterImpl adapter;
    private SViewFactory viewFactory;

    private String controlId;
    private SnappiiFrame frame;
    private SVALUE value;
    private SViewListener sViewListener;
    private SearchListener searchListener;

    private ProgressBar progressBar;
    private TextView emptyView;
    /**
     * When false, showLoading still hides the empty message but shows no spinner.
     */
    private boolean progressBarVisible = true;
    /**
     * The last simple search query; the refresh button clears it.
     */
    private String searchText = "";
    /**
     * -1 means nothing to restore. loadState sets it, and the next onDataLoaded uses it once.
     */
    private int positionToRestore = -1;

    public SBaseListView(Context context) {
        super(context);
    }

    /**
     * Has to run before the view is used, because every child view and every field derived from
     * the control is made here.
     */
    public void init(AdvancedControl control, DetailView detailView, ItemEditView editView) {
        this.advancedControl = control;
        this.detailView = detailView;
        this.editView = editView;
        this.controlId = control.getControlId();
        this.frame = control.getFrame();
        this.viewFactory = new SViewFactory(getContext(), NewSnappiiRequestor.getSharedInstance());

        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        // getToolbarLayout reads getAdvancedControl, which is why the control is stored first.
        View toolbarLayout = getToolbarLayout(inflater);
        // Without the header panel, only the buttons container is hidden; the toolbar layout is
        // still added.
        if (!control.isShowHeaderPanel()) {
            View buttons = toolbarLayout.findViewById(R.id.buttonsContainer);
            if (buttons != null) {
                buttons.setVisibility(GONE);
            }
        }
        root.addView(toolbarLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout content = new FrameLayout(getContext());
        inflateSubView(inflater, content);
        // Valid only after inflateSubView, which has to create the sub view and add it to the
        // content frame.
        IAdvancedListSubView subView = getSubView();
        subView.init();
        subView.setScrollChangedListener(new IAdvancedListSubView.ScrollChangedListener() {
            @Override
            public void scrollChanged(int firstVisiblePosition, int firstVisibleItemOffset, int lastVisiblePosition) {
                // Scroll events can come before setPresenter, so a missing presenter simply drops
                // them.
                if (presenter != null) {
                    presenter.onScrollChanged(firstVisiblePosition, lastVisiblePosition);
                }
            }
        });

        emptyView = new TextView(getContext());
        emptyView.setGravity(Gravity.CENTER);
        emptyView.setText(control.getEmptyDataMessage());
        emptyView.setTextColor(SnappiiApplication.getAppTheme().getForegroundColor());
        emptyView.setVisibility(GONE);
        content.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The sub view toggles this message too, and updateEmptyView here also hides it while the
        // spinner shows.
        subView.setEmptyView(emptyView);

        progressBar = new ProgressBar(getContext());
        progressBar.setVisibility(GONE);
        content.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // When adjusting height, the content wraps its cells; otherwise weight 1 lets it fill the
        // space left under the toolbar.
        LinearLayout.LayoutParams contentParams = needAdjustHeight()
                ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        root.addView(content, contentParams);
        addView(root, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                needAdjustHeight() ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Has to add the cell container to parentView, so that getSubView returns it afterwards.
     */
    protected abstract void inflateSubView(LayoutInflater inflater, ViewGroup parentView);

    protected abstract IAdvancedListSubView getSubView();

    protected View getToolbarLayout(LayoutInflater inflater) {
        View toolbarLayout = inflater.inflate(R.layout.list_toolbar, this, false);
        AdvancedControl control = getAdvancedControl();
        toolbarView = new ToolbarView(toolbarLayout, this, this,
                control.isShowRefreshButton(),
                control.isShowSimpleSearch(),
                control.isSearchable() && control.isShowAdvancedSearchButton(),
                control.isSortable() && !control.isAlwaysApplyServerSortOptions(),
                getShareButtonCustomTitle(), control.getControlId());
        // Mode 0 is the plain mode, with no selection or editing.
        toolbarView.setMode(0);
        return toolbarLayout;
    }

    /**
     * Makes the view holders of the cells; a cell shows the control's cell controls.
     */
    protected CellViewHolderFactory createCellViewHolderFactory() {
        final AdvancedControl control = getAdvancedControl();
        final CellViewBackgroundProvider backgroundProvider = createBackgroundProvider();
        // Both formula managers are created once, on an empty form value, and shared by every cell
        // the factory makes.
        final ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(control.getCellControls(), new SFormValue(""));
        final DefaultValueFormulasManager defaultValueFormulasManager = new DefaultValueFormulasManager(control.getCellControls(), new SFormValue(""));
        return new CellViewHolderFactory() {
            @Override
            public CellViewHolder createDataHolder(ItemCellView itemCellView) {
                // Each new cell takes the control's fixed cell width and height.
                itemCellView.setCellViewWidth(control.getCellViewWidth());
                itemCellView.setCellViewHeight(control.getCellViewHeight());
                return new CustomCellViewHolder(viewFactory, control.getCellControls(), backgroundProvider,
                        formulasManager, defaultValueFormulasManager, itemCellView);
            }

            @Override
            public CellViewHolder createProgressHolder(View holderView) {
                return new ProgressViewHolder(backgroundProvider, holderView);
            }
        };
    }

    /**
     * Cells in the theme's list colours, every second one in the alternate colour.
     */
    protected CellViewBackgroundProvider createBackgroundProvider() {
        AppTheme theme = SnappiiApplication.getAppTheme();
        final int color = theme.getListBackgroundColor();
        final int altColor = theme.getListAltBackgroundColor();
        return new CellViewBackgroundProvider() {
            @Override
            public Drawable getBackground(int position) {
                // Positions 0, 2 and 4 get the list colour, and 1, 3 and 5 the alternate one.
                return new ColorDrawable(position % 2 == 0 ? color : altColor);
            }
        };
    }

    protected SViewFactory getViewFactory() {
        return viewFactory;
    }

    public AdvancedControl getAdvancedControl() {
        return advancedControl;
    }

    protected AdvancedListPresenter getPresenter() {
        return presenter;
    }

    protected CellViewAdapterImpl getAdapter() {
        return adapter;
    }

    /**
     * Subclasses return true to make the list wrap its content instead of filling its parent.
     */
    public boolean needAdjustHeight() {
        return false;
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        // Works only after initAdapter, since the adapter holds the listener.
        adapter.setInvalidateListener(invalidateListener);
    }

    protected String getShareButtonCustomTitle() {
        String title = getAdvancedControl().getEmailButtonTitle();
        // A blank custom title falls back to the localized "Share".
        return StringUtils.isNotBlank(title) ? title : Utils.getLocalString("shareButton", "Share");
    }

    protected void setProgressBarVisibility(boolean visible) {
        // Affects only later showLoading calls, not a spinner that is already showing.
        this.progressBarVisible = visible;
    }

    /**
     * Keeps the select all button of the toolbar telling whether all rows are chosen.
     */
    protected void registerSelectAllObserver() {
        // Listens only to full data set changes, so single item notifications do not resync the
        // button; it needs the adapter and the presenter to be set.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                presenter.syncSelectAllButtonState();
            }
        });
    }

    public void selectAll(boolean selected) {
        presenter.selectAll(selected);
        syncSelectAllButton();
    }

    /**
     * While rows are being chosen (toolbar modes 1, 3 and 4) the select all button follows the choice.
     */
    private void syncSelectAllButton() {
        // Without a toolbar the mode counts as 0, so nothing is synced.
        int mode = toolbarView != null ? toolbarView.getMode() : 0;
        if (mode == 1 || mode == 3 || mode == 4) {
            presenter.syncSelectAllButtonState();
        }
    }

    protected void notifyValueChanged(SVALUE value) {
        // Values reach only a listener that asks for them.
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
        }
    }

    private void updateEmptyView() {
        // The message shows only when there are no items and the spinner is hidden, so the two
        // never overlap.
        boolean empty = adapter == null || adapter.getItemCount() == 0;
        emptyView.setVisibility(empty && progressBar.getVisibility() != VISIBLE ? VISIBLE : GONE);
    }

    /* AdvancedControlView */

    @Override
    public void setPresenter(AdvancedListPresenter advancedListPresenter) {
        this.presenter = advancedListPresenter;
    }

    @Override
    public void initAdapter(CheckableDataProvider<DatasourceItem> provider, CellViewAdapter.EditPermissions editPermissions) {
        // Each call builds a new adapter and cell factory and hands them to the sub view,
        // replacing any earlier ones.
        adapter = new CellViewAdapterImpl(getContext(), createCellViewHolderFactory(), provider);
        adapter.setListener(this);
        adapter.setEditPermissions(editPermissions);
        getSubView().setCellViewAdapter(adapter);
    }

    @Override
    public ToolbarViewWrapper getToolbar() {
        return toolbarView;
    }

    @Override
    public ItemEditView getEditView() {
        return editView;
    }

    @Override
    public DetailView getDetailView() {
        return detailView;
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showMessage(String message) {
        Utils.showAlertMessage(message, getContext());
    }

    @Override
    public void showError(Throwable throwable) {
        String message = throwable.getMessage();
        // A throwable without a message shows the localized generic error instead of an empty
        // toast.
        showToast(StringUtils.isEmpty(message) ? Utils.getLocalString("error") : message);
    }

    @Override
    public void showDataLoadingError(Throwable throwable) {
        showError(throwable);
        // After a failed load, the empty message may appear in place of the missing rows.
        updateEmptyView();
    }

    @Override
    public void showLoading() {
        // The empty message is hidden whether or not the spinner is allowed.
        emptyView.setVisibility(GONE);
        progressBar.setVisibility(progressBarVisible ? VISIBLE : GONE);
    }

    @Override
    public void hideLoading() {
        progressBar.setVisibility(GONE);
    }

    @Override
    public void showItemLoadingIndicator() {
        // The loading row goes to the adapter, which shows it as a ProgressViewHolder cell.
        adapter.showProgressView();
    }

    @Override
    public void hideItemLoadingIndicator() {
        adapter.removeProgressView();
    }

    @Override
    public void showShareDialog(final CharSequence[] titles) {
        new AlertDialog.Builder(getContext())
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen title's text is all the presenter gets, so it has to
                        // recognise the share option by its title.
                        presenter.share(titles[which].toString());
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    @Override
    public void onCloseShare() {
        presenter.onCloseShare();
    }

    @Override
    public void showPdf(File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file provider uri with read permission lets the external viewer open the private file.
        Uri uri = FileUtils.convertUriForFileProvider(getContext(), file);
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * Mails the report with the rows' audio and video files attached.
     */
    @Override
    public void openEmailClient(File file, List<String> attachments) {
        AdvancedControl control = getAdvancedControl();
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(FileUtils.convertUriForFileProvider(getContext(), file));
        for (String path : attachments) {
            File attachment = new File(path);
            // Paths to existing files become provider uris; any other string is passed on, parsed
            // as a Uri as given.
            uris.add(attachment.exists() ? FileUtils.convertUriForFileProvider(getContext(), attachment) : Uri.parse(path));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("message/rfc822");
        // The recipient is added only when it is not blank; subject and body are always put, even
        // when empty.
        if (StringUtils.isNotBlank(control.getEmailAddress())) {
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{control.getEmailAddress()});
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, control.getSubject());
        intent.putExtra(Intent.EXTRA_TEXT, control.getMessage());
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The chooser lets the user pick the mail app.
        startActivity(Intent.createChooser(intent, Utils.getLocalString("shareOptionsTitle", "Share")));
    }

    private void startActivity(Intent intent) {
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // With no app to handle the intent, a toast shows the exception message and the view
            // carries on.
            showToast(e.getMessage());
        }
    }

    @Override
    public void itemChanged(int position) {
        adapter.notifyItemChanged(position);
    }

    @Override
    public void itemRangeChanged(int position, int itemCount) {
        adapter.notifyItemRangeChanged(position, itemCount);
    }

    @Override
    public void dataInvalidated() {
        adapter.notifyDataSetChanged();
        // After a full change, the empty message follows the new item count.
        updateEmptyView();
    }

    @Override
    public void onItemRemoved(int position) {
        adapter.notifyItemRemoved(position);
        updateEmptyView();
    }

    @Override
    public void onSearchStarted() {
        if (searchListener != null) {
            // The list's own control id is passed as the filter moniker.
            searchListener.onSearchStarted(searchText, getControlId());
        }
    }

    /**
     * @param selectionMode the toolbar's mode; the cells show check boxes while sharing and edit controls while editing
     */
    @Override
    public void setToolbarMode(int selectionMode) {
        if (toolbarView != null) {
            toolbarView.setMode(selectionMode);
        }
        if (adapter == null) {
            return;
        }
        // Toolbar modes other than 0, 1 and 2, such as 3 or 4, change only the toolbar; the cells
        // keep their state and are not redrawn.
        switch (selectionMode) {
            case 0:
                adapter.setCellViewState(CellViewState.NONE);
                break;
            case 1:
                adapter.setCellViewState(CellViewState.SELECTION);
                break;
            case 2:
                adapter.setCellViewState(CellViewState.EDIT_AND_DELETE);
                break;
            default:
                return;
        }
        // A full change rebinds every cell in its new state, and also fires the select all
        // observer when one is registered.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDataLoaded() {
        updateEmptyView();
        if (toolbarView != null) {
            toolbarView.toolbarUpdate();
        }
        // Restores only a position that exists now. For example, a saved 30 with 20 loaded items
        // does not scroll, and either way the position is cleared, so only the first load after
        // loadState uses it.
        if (positionToRestore >= 0 && positionToRestore < adapter.getItemCount()) {
            getSubView().scrollToPosition(positionToRestore, 0);
        }
        positionToRestore = -1;
    }

    /* CellViewAdapter.Listener */

    @Override
    public void onItemClick(int position) {
        presenter.onItemClick(position);
    }

    @Override
    public void onItemCheck(int position, boolean checked) {
        presenter.onItemCheck(position, checked);
        // Every check change resyncs the select all button while rows are being chosen.
        syncSelectAllButton();
    }

    @Override
    public void onItemEdit(int position) {
        presenter.editItem(position);
    }

    @Override
    public void onItemDelete(final int position) {
        // Deletion waits for confirmation; the position is captured when the dialog opens.
        new AlertDialog.Builder(getContext())
                .setMessage(Utils.getLocalString("deleteConfirmation", "Do you want to delete this item?"))
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.deleteItem(position);
                    }
                })
                .setNegativeButton(Utils.getLocalString("cancelButton", "Cancel"), null)
                .show();
    }

    /**
     * A button in a cell acts on the cell's row.
     */
    @Override
    public void onSButtonClicked(int position, SFormValue formValue, SView view) {
        // The action is looked up among the control's cell controls and runs on the row's form
        // value; when the clicked view has no action, the executor is null and nothing happens.
        Executor executor = new SButtonActionFactory()
                .setRequestor(NewSnappiiRequestor.getSharedInstance())
                .setParentView(this)
                .setButtons(getAdvancedControl().getCellControls())
                .setFormValue(formValue)
                .getListener(view);
        if (executor != null) {
            executor.execute();
        }
    }

    /* ToolbarView.ActionListener */

    @Override
    public void onAdd() {
        presenter.addItem();
    }

    @Override
    public void onEdit() {
        // Edit and done switch between modes 2 and 0 here alone, without asking the presenter.
        setToolbarMode(2);
    }

    @Override
    public void onDone() {
        setToolbarMode(0);
    }

    @Override
    public void onShare() {
        presenter.enableShareMode();
    }

    @Override
    public void onCancel() {
        presenter.onCloseShare();
    }

    @Override
    public void onSend() {
        presenter.onShareClicked();
    }

    @Override
    public void onSelectAll(boolean isSelectAll) {
        selectAll(isSelectAll);
    }

    @Override
    public void onRefresh() {
        // Refresh drops the search text first, so later searchers see it cleared.
        searchText = "";
        refresh();
    }

    @Override
    public void onSort() {
        SortFragment sortFragment = new SortFragment();
        Bundle args = new Bundle();
        args.putString("advancedListId", getControlId());
        sortFragment.setArguments(args);
        sortFragment.setRefreshable(this);
        // The context has to be an Activity for the cast and for the fragment manager.
        sortFragment.show(((Activity) getContext()).getFragmentManager(), "sort");
    }

    @Override
    public void onAdvancedSearch() {
        new AdvancedSearchClickListener(getAdvancedControl(), this).onClick(this);
    }

    @Override
    public void onSimpleSearch(String query) {
        searchText = query;
        Utils.hideKeyboard(getContext(), this);
        presenter.search(query);
    }

    /* ToolbarView.StateCallback */

    @Override
    public boolean isShowAdd() {
        return getAdvancedControl().isUserHasAddPermission();
    }

    @Override
    public boolean isShowEdit() {
        AdvancedControl control = getAdvancedControl();
        // Matches ListEditPermissions: edit shows when any row could be editable or deletable
        // through permission or ownership.
        return control.isUserHasUpdatePermission() || control.isUserHasDeletePermission() || control.isAllowChangeToOwner();
    }

    @Override
    public boolean isShowShare() {
        return getAdvancedControl().isShowShareButton();
    }

    @Override
    public boolean isShowSelectAll() {
        return true;
    }

    /* Refreshable, data source changes */

    @Override
    public void refresh() {
        presenter.loadData();
    }

    @Override
    public void onDataSourceInvalidated(final int dataSourceId, final Reason reason, final List<String> primaryKeys,
                                        Map<String, String> addedData) {
        // The handling is posted to the view's UI thread queue, and the presenter is checked only
        // when the post runs; addedData is not passed on.
        post(new Runnable() {
            @Override
            public void run() {
                if (presenter != null) {
                    presenter.onDataSourceInvalidated(dataSourceId, reason, primaryKeys);
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The presenter is attached before the listener is registered, and detach undoes both in
        // reverse order; both calls key on the control's data source id.
        presenter.onAttachedToWindow();
        DataSourceManager.getInstance().registerInvalidateListener(this, getAdvancedControl().getDataSourceId());
    }

    @Override
    protected void onDetachedFromWindow() {
        DataSourceManager.getInstance().unregisterInvalidateListener(this, getAdvancedControl().getDataSourceId());
        presenter.onDetachedFromWindow();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDestroyView() {
        // Destroying only clears the presenter and listeners; the data source listener is removed
        // in onDetachedFromWindow.
        presenter.onDestroy();
        sViewListener = null;
        searchListener = null;
    }

    /* HasSerializableState, WaitActivityResult, SSearchable */

    @Override
    public Serializable getState() {
        // The state is the first visible position, boxed as an Integer.
        return getSubView().getFirstVisiblePosition();
    }

    @Override
    public void loadState(Serializable state) {
        // Any state that is not an Integer is ignored, and the list then keeps its default
        // position.
        if (state instanceof Integer) {
            positionToRestore = (Integer) state;
        }
    }

    @Override
    public boolean onActivityResult(SBundle bundle) {
        // This view never takes activity results.
        return false;
    }

    @Override
    public void setSearchListener(SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /* SView */

    @Override
    public SnappiiFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(SnappiiFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        // Visibility is read and set through ViewUtils rather than directly on the view.
        return ViewUtils.isVisible(this);
    }

    @Override
    public void setVisible(boolean visible) {
        ViewUtils.setVisible(this, visible);
    }

    @Override
    public SVALUE getValue() {
        return value;
    }

    @Override
    public void setValue(SVALUE value) {
        this.value = value;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener listener) {
        this.sViewListener = listener;
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean enabled) {
        setEnabled(enabled);
    }
}

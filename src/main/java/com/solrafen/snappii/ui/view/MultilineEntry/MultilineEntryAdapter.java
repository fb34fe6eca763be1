/*
 * Feeds table rows to the list view. Each getView call builds a new presenter through the item
 * factory, keeps it in a cache and binds it to its row. When a presenter asks to delete a row, the
 * row's view is handed to ActionsItemHelper for confirmation; a confirmed removal comes back
 * through onDismiss and goes to the outer listener with the row's value and position. Edit
 * requests pass straight through to that listener. removeItem drops a row, shifts the cached
 * positions and notifies observers.
 */
package com.solrafen.snappii.ui.view.MultilineEntry;

import android.view.View;
import android.view.ViewGroup;

import com.solrafen.snappii.ui.view.MultilineEntry.factories.ItemFactory;
import com.solrafen.snappii.ui.view.MultilineEntry.presenters.ItemPresenter;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.STableInputValue;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MultilineEntryAdapter extends ItemAdapter implements ActionsItemHelper.DismissListener, ItemPresenter.OnItemListener {
    private List<STableInputValue.TableRow> tableRows = new ArrayList<>();

    /**
     * Appended once per getView call and read by row position in onDismiss and onItemDelete, so
     * these lookups assume that a row's position is also its index in this list.
     */
    private List<ItemPresenter> cachedPresenters = new ArrayList<>();

    private ItemPresenter.OnItemListener onItemListener;
    private final ActionsItemHelper actionsItemHelper;
    private final ItemFactory itemFactory;

    public MultilineEntryAdapter(ActionView actionView, ItemFactory itemFactory) {
        this.itemFactory = itemFactory;

        actionsItemHelper = new ActionsItemHelper(actionView, this);
    }

    @Override
    public void onDismiss(int position) {
        // The outer listener must be set before a removal is confirmed. The adapter does not
        // remove the row here.
        onItemListener.onItemDelete(cachedPresenters.get(position).getSFormValue(), position);
    }

    @Override
    public void onItemDelete(SFormValue sFormValue, int position) {
        // Does not delete anything: it only opens the confirmation panel over the row, and the
        // passed value is not used.
        ItemPresenter presenter = cachedPresenters.get(position);

        actionsItemHelper.openActionView(presenter.getView(), position);
    }

    @Override
    public void onItemEdit(SFormValue sFormValue, int position) {
        onItemListener.onItemEdit(sFormValue, position);
    }

    public void setOnItemListener(ItemPresenter.OnItemListener listener) {
        onItemListener = listener;
    }

    @Override
    public int getCount() {
        return tableRows.size();
    }

    @Override
    public boolean isEmpty() {
        return tableRows.isEmpty();
    }

    @Override
    public View getView(ViewGroup parent, int position) {
        // A new presenter is built on every call and added to the cache; nothing is reused.
        ItemPresenter presenter = itemFactory.createPresenter(parent);

        cachedPresenters.add(presenter);

        presenter.setPosition(position);
        presenter.setOnItemListener(this);
        presenter.bind(tableRows.get(position).getRow());

        return presenter.getView();
    }

    public void removeItem(int position) {
        // Positions out of range are logged and ignored.
        if (position < 0 || position >= getCount()) {
            Timber.e("Invalid position = " + position);
            return;
        }

        tableRows.remove(position);

        // The row is removed first, then the cached positions are fixed, and observers are
        // notified last.
        offsetPositionItemsForRemove(position);

        notifyItemRemoved(position);
    }

    public void setItems(List<STableInputValue.TableRow> items) {
        cachedPresenters.clear();
        // The caller's list is kept as is, and each row receives the current parent value, so
        // setParentValue should be called before this method.
        tableRows = items;

        for (STableInputValue.TableRow row : items) {
            row.getRow().setParentValue(getParentValue());
        }

        notifyDataSetChanged();
    }

    void offsetPositionItemsForRemove(int position) {
        // Drop the presenter of the removed row and shift the positions of the rows after it.
        for (int i = cachedPresenters.size() - 1; i >= 0; i--) {
            // The list is walked backwards so that removing an entry does not skip the next one.
            // For example, with rows 0 to 3 and position 1 removed, the presenter at 1 is dropped,
            // 2 becomes 1 and 3 becomes 2.
            ItemPresenter presenter = cachedPresenters.get(i);

            if (presenter != null) {
                final int pos = presenter.getPosition();

                if (pos == position) {
                    cachedPresenters.remove(i);
                } else if (pos > position) {
                    presenter.setPosition(pos - 1);
                }
            }
        }
    }
}

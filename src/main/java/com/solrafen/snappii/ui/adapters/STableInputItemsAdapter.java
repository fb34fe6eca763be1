/*
 * Backs a list of table-input rows. Each SFormValue row is shown in a recycled TableInputItemView,
 * driven by a holder of one of two kinds: a custom cell layout built from the table's cell
 * controls, or a plain text-and-photo row. getView reuses or creates the holder through a view
 * tag, binds it to the row, and wires delete, edit and value-updated callbacks. Those callbacks
 * act on the owning STableInputView and forward changes to the registered SViewListener. On each
 * bind, formula managers recompute derived values for the row and push the results into the cell
 * views or the text. The rows come only from setValues, and onDestroy drops the listener and the
 * view factory.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.imageloader.GlideApp;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.navigation.NavigationAction;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.ExpandableAbsoluteLayout;
import com.solrafen.snappii.ui.view.LayoutBuilder;
import com.solrafen.snappii.ui.view.SImageView;
import com.solrafen.snappii.ui.view.STableInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewFactory;
import com.solrafen.snappii.ui.view.TableInputItemView;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.StylingUtils;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.STableInputValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;
import com.solrafen.snappii.values.SVideoValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class STableInputItemsAdapter extends BaseAdapter {

    private final TableInput tableInputControl;
    private final Context context;
    private final STableInputView tableInputView;
    /**
     * Local copy of the rows, replaced by setValues and shrunk by remove when a row is deleted.
     * The delete callback also removes the same index from the view's STableInputValue, so both
     * lists stay aligned index by index.
     */
    private final List<SFormValue> values;
    /**
     * Shared by every CustomItemView holder this adapter creates, and set to null by onDestroy.
     */
    private SViewFactory viewFactory;
    private SViewListener sViewListener = null;
    /**
     * Applied to each view as getView returns it. Changing it does not refresh views that are
     * already shown.
     */
    private boolean viewsAreEnabled = true;

    public STableInputItemsAdapter(Context context, STableInputView tableInputView, TableInput tableInputControl) {
        Timber.d("Create table input adapter");
        this.tableInputControl = tableInputControl;
        this.context = context;
        this.tableInputView = tableInputView;
        this.viewFactory = new SViewFactory(context, NewSnappiiRequestor.getSharedInstance());
        values = new ArrayList<>();
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids carry no meaning and rows are told apart only by
        // position.
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Even and odd positions form two view types, so a recycled view is only offered to a row
        // of the same parity. For example, position 5 has type 1 and can only get a view last used
        // by an odd row.
        return position % 2;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return values.size();
    }

    @Override
    public SFormValue getItem(int position) {
        return values.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view;
        final SFormValue item = getItem(position);
        // A null row gets the empty layout and no holder. That layout never carries the holder
        // tag, so if it is later recycled it falls into the create-holder branch.
        if (item == null) {
            view = inflater.inflate(R.layout.empty_layout, parent, false);
        } else {
            ItemViewHolder holder;
            // The holder is stored under the same key -2 at the end of this method. Only a
            // convertView carrying a holder under that key is reused; anything else gets a freshly
            // inflated row.
            if (convertView != null && convertView.getTag(-2) instanceof ItemViewHolder) {
                Timber.d("Get existing viewholder for position: " + position);
                holder = (ItemViewHolder) convertView.getTag(-2);
            } else {
                Timber.d("Create viewholder for position: " + position);
                TableInputItemView inputItemView = TableInputItemView.inflate(parent);
                ViewGroup.LayoutParams layoutParams = inputItemView.getLayoutParams();
                int cellHeightFromConfig = tableInputControl.getCellHeight();
                // A configured cell height of -1 means "use the control's frame height". For
                // example, cell height -1 with a frame height of 80.0 gives 80 px, while a cell
                // height of 120 is used as is.
                layoutParams.height = cellHeightFromConfig == -1 ? (int) tableInputControl.getFrame().getHeight() : cellHeightFromConfig;
                inputItemView.setLayoutParams(layoutParams);
                List<Control> cellControls = tableInputControl.getCellControls();
                // The presence of cell controls picks the holder kind. A non-null list lays those
                // controls out in a CustomItemView; null falls back to a SimpleItemView that
                // renders the row as text from the table's own controls.
                if (cellControls != null) {
                    holder = new CustomItemView(inputItemView, viewFactory, tableInputControl, cellControls);
                } else {
                    holder = new SimpleItemView(inputItemView, tableInputControl, tableInputControl.getControls());
                }
            }
            // Runs for both new and reused holders, so the holder's row, position, background and
            // formula managers always match the position being drawn.
            holder.bind(getItem(position), position);
            // Listeners are replaced on every getView, so a reused holder never keeps callbacks
            // from an earlier call.
            holder.setOnDeleteListener(new ItemViewHolder.OnDeleteListener() {
                @Override
                public void onDelete(int position) {
                    // The row is dropped first from this adapter's list, then from the view's
                    // value, which is written back. Both lists lose the same index, then any
                    // user-input listener on the view is told.
                    remove(position);
                    STableInputValue tableInputValue = tableInputView.getValue();
                    tableInputValue.remove(position);
                    tableInputView.setValue(tableInputValue);
                    if (tableInputView.getUserInputListener() != null) {
                        tableInputView.getUserInputListener().onUserInput();
                    }
                }
            });
            holder.setOnEditListener(new ItemViewHolder.OnEditListener() {
                @Override
                public void onEdit(SFormValue formValue, int position) {
                    // The current table value is reported before the edit form opens, even when
                    // the row is null.
                    notifyValueChanged(tableInputView.getValue());
                    if (formValue != null) {
                        // The edit form gets a clone under the same control id, with its parent
                        // reattached, rather than the row itself. The extras tell the form which
                        // table and which row position it belongs to.
                        SFormValue tableValue = formValue.clone(formValue.getControlId());
                        tableValue.setParentValue(formValue.getParentValue());

                        Bundle extras = new Bundle();
                        extras.putString("table_id", tableInputView.getControlId());
                        extras.putInt("position", position);
                        extras.putString("parentControlId", tableInputView.getControlId());
                        SnappiiApplication.getFormManager().pushFormForResult(tableValue, NavigationAction.ENTER_TABLE_EDIT_FORM, extras);
                    }
                }
            });
            holder.setOnValueUpdatedListener(new ItemViewHolder.OnValueUpdatedListener() {
                @Override
                public void onValueUpdated() {
                    notifyValueChanged(tableInputView.getValue());
                }
            });
            view = holder.getItemView();
            // Tagging the returned view lets a later getView find this holder again when the view
            // comes back as convertView.
            view.setTag(-2, holder);
        }
        view.setEnabled(isViewsAreEnabled());
        return view;
    }

    public void onDestroy() {
        // After this, notifyValueChanged does nothing.
        sViewListener = null;
        viewFactory = null;
    }

    // outer callbacks
    private void notifyValueChanged(STableInputValue value) {
        // Callbacks go out only when a listener is set and it reports that it wants them.
        if (sViewListener != null && sViewListener.wantReceive()) {
            sViewListener.onValueChanged(value);
        }
    }

    public boolean isViewsAreEnabled() {
        return viewsAreEnabled;
    }

    public void setViewsAreEnabled(boolean value) {
        this.viewsAreEnabled = value;
    }

    private void remove(int position) {
        // A position at or beyond the current size is ignored, so a stale index from a click does
        // not throw here.
        if (values != null && (position < values.size())) {
            values.remove(position);
        }
    }

    public void setSViewListener(SViewListener listener) {
        sViewListener = listener;
    }

    public void setValues(List<SFormValue> values) {
        // The list is cleared and refilled in place rather than replaced, so the final field keeps
        // the same instance.
        this.values.clear();
        this.values.addAll(values);
        notifyDataSetChanged();
    }

    /**
     * Base holder for one row view. It keeps the delete and edit buttons, the text view and the
     * absolute layout, plus the row and position from the last bind. The click handlers read these
     * at click time, so they always act on the most recent bind.
     */
    public static abstract class ItemViewHolder {
        /**
         * Computed once, when the class is first used, from the configured initial text size times
         * the scale. For example, 14 × 2.0 gives 28, used as a pixel size.
         */
        protected static final int fontSize = (int) (SnappiiApplication.getConfig().getInitTextSize() *
                SnappiiApplication.getConfig().getScale());
        protected final ExpandableAbsoluteLayout expandableAbsoluteLayout;
        private final ImageView deleteButton;
        private final ImageView editButton;
        protected final TextView textView;
        protected TableInputItemView itemView;
        protected SFormValue formValue;
        protected int position;
        private OnDeleteListener onDeleteListener;
        private OnEditListener onEditListener;
        private OnValueUpdatedListener onValueUpdatedListener;

        private TableInput tableControl;

        public ItemViewHolder(TableInputItemView itemView, TableInput tableControl) {
            this.itemView = itemView;
            this.tableControl = tableControl;

            deleteButton = itemView.getDeleteButton();
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onDeleteListener != null) {
                        onDeleteListener.onDelete(getPosition());
                    }
                }
            });

            editButton = itemView.getEditButton();
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onEditListener != null) {
                        onEditListener.onEdit(getFormValue(), getPosition());
                    }
                }
            });

            textView = itemView.getTextView();
            expandableAbsoluteLayout = itemView.getExpandableAbsoluteLayout();
        }

        public void bind(SFormValue value, int position) {
            this.formValue = value;
            this.position = position;
        }

        protected SFormValue getFormValue() {
            return formValue;
        }

        protected int getPosition() {
            return position;
        }

        protected TableInput getTableControl() {
            return tableControl;
        }

        public ViewGroup getItemView() {
            return itemView;
        }

        public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
            this.onDeleteListener = onDeleteListener;
        }

        public void setOnEditListener(OnEditListener onEditListener) {
            this.onEditListener = onEditListener;
        }

        public void setOnValueUpdatedListener(OnValueUpdatedListener onValueUpdatedListener) {
            this.onValueUpdatedListener = onValueUpdatedListener;
        }

        /**
         * Called by subclasses after they change what the row shows; it is forwarded to the
         * adapter, which reports the table value outward.
         */
        protected void valueUpdated() {
            if (onValueUpdatedListener != null) {
                onValueUpdatedListener.onValueUpdated();
            }
        }

        public interface OnDeleteListener {
            void onDelete(int position);
        }

        public interface OnEditListener {
            void onEdit(SFormValue formValue, int position);
        }

        public interface OnValueUpdatedListener {
            void onValueUpdated();
        }
    }

    /**
     * Recalculation listener for row values that already exist. It copies the new text and empty
     * flag into the row's own SValue, lets the subclass refresh the display through update, then
     * hands the changed value back to the same manager through onValueUpdated. A control with no
     * value in the row is logged and skipped.
     */
    private abstract static class DetailControlsRecalculateListener implements ControlValueFormulasManager.OnValueRecalculatedListener {
        private SFormValue formValue;
        private ControlValueFormulasManager formulasManager;

        public DetailControlsRecalculateListener(SFormValue formValue, ControlValueFormulasManager formulasManager) {
            this.formValue = formValue;
            this.formulasManager = formulasManager;
        }

        @Override
        public void valueRecalculated(String controlId, SValue value) {
            SValue controlValue = formValue.getValueByControlId(controlId);
            if (controlValue != null) {
                controlValue.setTextValue(value.getTextValue());
                controlValue.setEmpty(value.isEmpty());
                update(controlValue.getControlId(), controlValue);
                formulasManager.onValueUpdated(controlValue);
            } else {
                Timber.e("SValue for recalculated control is null: " + controlId + " = " + value);
            }
        }

        protected abstract void update(String controlId, SValue value);
    }

    /**
     * Recalculation listener that writes results into the row without touching any view or calling
     * back into the manager. Unlike the detail listener, it also adds values the row does not yet
     * have.
     */
    private static class RecalculateListener implements ControlValueFormulasManager.OnValueRecalculatedListener {
        private SFormValue formValue;

        private RecalculateListener(SFormValue formValue) {
            this.formValue = formValue;
        }

        @Override
        public void valueRecalculated(String controlId, SValue value) {
            SValue controlValue = this.formValue.getValueByControlId(controlId);
            if (controlValue != null) {
                controlValue.setTextValue(value.getTextValue());
            } else {
                // With no existing value, the recalculated SValue object itself is stored in the
                // row.
                controlValue = value;
            }
            controlValue.setEmpty(value.isEmpty());
            // Called in both branches, so an existing value is passed to addControlValue again
            // after its text is updated.
            formValue.addControlValue(controlValue);
        }

        public SFormValue getFormValue() {
            return this.formValue;
        }
    }

    private static class CustomItemView extends ItemViewHolder {
        /**
         * Shared across all holders. Each bind sets a new drawable made from the constant state,
         * so row views do not share one drawable instance.
         */
        private static final ColorDrawable firstGradientDrawable = new ColorDrawable(SnappiiApplication.getAppTheme().getListBackgroundColor());
        private static final ColorDrawable secondGradientDrawable = new ColorDrawable(SnappiiApplication.getAppTheme().getListAltBackgroundColor());
        private ControlValueFormulasManager detailViewFormulasManager;
        private ControlValueFormulasManager cellViewFormulasManager;
        private Map<String, SView> cellViews = new HashMap<>();
        private List<Control> cellControls;
        private SViewFactory viewFactory;

        public CustomItemView(TableInputItemView itemView, SViewFactory viewFactory, TableInput tableControl, List<Control> cellControls) {
            super(itemView, tableControl);
            this.cellControls = cellControls;
            this.viewFactory = viewFactory;
            init();
        }

        @Override
        public void bind(SFormValue value, int position) {
            super.bind(value, position);
            // Even positions take the list background and odd positions the alternate one, giving
            // striped rows.
            if (position % 2 == 0) {
                ViewUtils.setBackgroundDrawable(itemView, firstGradientDrawable.getConstantState().newDrawable());
            } else {
                ViewUtils.setBackgroundDrawable(itemView, secondGradientDrawable.getConstantState().newDrawable());
            }
            // Both managers from the previous bind are disabled and lose their listeners. This
            // keeps a reused holder's old row from pushing recalculated values into views that now
            // show another row.
            clearFormulasManager(detailViewFormulasManager);
            clearFormulasManager(cellViewFormulasManager);

            // Recalculates over the table's full control set. Each changed value is written into
            // the row and then copied into any cell view mapped to that control through
            // updateCellViewFromDetail.
            detailViewFormulasManager = new ControlValueFormulasManager(getTableControl().getControls(), value);
            detailViewFormulasManager.setNotRecalculateParent(true);
            detailViewFormulasManager.setEnabled(true);
            detailViewFormulasManager.setValueRecalculatedListener(new DetailControlsRecalculateListener(value, detailViewFormulasManager) {
                @Override
                protected void update(String controlId, SValue controlValue) {
                    updateCellViewFromDetail(controlId, controlValue);
                }
            });
            detailViewFormulasManager.recalculateAll();

            // Second pass over the cell controls. Its results go only into the row through
            // RecalculateListener, and this manager is never enabled here.
            cellViewFormulasManager = new ControlValueFormulasManager(cellControls, value);
            cellViewFormulasManager.setNotRecalculateParent(true);
            RecalculateListener recalculateListener = new RecalculateListener(value);
            cellViewFormulasManager.setValueRecalculatedListener(recalculateListener);
            cellViewFormulasManager.recalculateAll();
            // The same object as value, now holding whatever the cell recalculation added or
            // changed.
            SFormValue cellTableValue = recalculateListener.getFormValue();

            for (Control control : cellControls) {
                SView sView = cellViews.get(control.getControlId());
                if (sView == null) {
                    continue;
                }
                SValue localValue;
                String localControlId = control.getTableInputId();
                // A cell control shows the row value named by its table-input id. A missing id, or
                // the "_dontuse_" marker, gets a fresh value from SValueFactory instead.
                if (localControlId != null && !"_dontuse_".equals(localControlId)) {
                    localValue = cellTableValue.getValueByControlId(localControlId);
                } else {
                    localValue = SValueFactory.createControlValue(control, null);
                }

                // When the row has no value for the mapped id, setValue is skipped and the reused
                // cell view keeps its previous content.
                if (localValue != null) {
                    sView.setValue(createCellViewValue(localValue, sView));
                }
            }
        }

        /**
         * Adapts a row value for a cell view. A video shown in an image view becomes a new image
         * value whose path is the thumbnail; it is marked empty when the thumbnail path is blank.
         * Every other value is returned as a clone.
         */
        private SValue createCellViewValue(SValue value, SView sView) {
            if (value instanceof SVideoValue && sView instanceof SImageView) {
                SImageValue newValue = new SImageValue(value.getControlId());
                newValue.setPath(((SVideoValue) value).getThumbnail());
                newValue.setEnabled(value.isEnabled());
                newValue.setEmpty(StringUtils.isBlank(newValue.getPath()));
                return newValue;
            }
            if (value instanceof SLocationValue && sView instanceof SImageView) {
                // A cast, not a copy: the default-size map image URL built from its latitude and
                // longitude is written onto the row's own location value before cloning.
                SLocationValue newValue = (SLocationValue) value;
                if (StringUtils.isEmpty(newValue.getPath())) {
                    newValue.setPath(LocationUtils.getMapImageUrlDefaultSize(newValue.getLatitude(), newValue.getLongitude()));
                }
            }
            return value.clone(value.getControlId());
        }

        private void init() {
            // The cell views are built once per holder and kept by control id; bind only sets
            // their values. The plain text view is hidden because the cells replace it.
            cellViews = LayoutBuilder.buildLayout(cellControls, expandableAbsoluteLayout, null, true, viewFactory);
            textView.setVisibility(View.GONE);

            itemView.requestLayout();
        }

        private void updateCellViewFromDetail(String controlId, SValue controlValue) {
            // Only the first cell control whose table-input id matches is updated, because of the
            // break. valueUpdated fires only when that control has a built view.
            for (Control control : cellControls) {
                if (controlId.equals(control.getTableInputId())) {
                    SView sView = cellViews.get(control.getControlId());
                    if (sView != null) {
                        sView.setValue(createCellViewValue(controlValue, sView));
                        valueUpdated();
                    }
                    break;
                }
            }
        }

        private void clearFormulasManager(ControlValueFormulasManager formulasManager) {
            if (formulasManager != null) {
                Timber.d("Destroy formulas manager");
                formulasManager.setEnabled(false);
                formulasManager.setValueRecalculatedListener(null);
            }
        }
    }

    /**
     * Holder that shows the row as a single line of text, plus the first photo found in it.
     */
    public static class SimpleItemView extends ItemViewHolder {
        private List<Control> controls;
        private ImageView imgItemPhoto;

        public SimpleItemView(TableInputItemView itemView, TableInput tableControl, List<Control> controls) {
            super(itemView, tableControl);
            this.controls = controls;
            init();
        }

        private void init() {
            imgItemPhoto = itemView.getPhotoView();
            textView.setTextColor(Color.BLACK);
            textView.setTypeface(StylingUtils.getAppTypeFace());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            // The absolute layout used for custom cells is hidden here; only the text and photo
            // are shown.
            expandableAbsoluteLayout.setVisibility(View.GONE);
        }

        private void updateText() {
            // The text is the row's toString; valueUpdated reports each refresh outward.
            textView.setText(formValue.toString());
            valueUpdated();
        }

        @Override
        public void bind(SFormValue value, int position) {
            super.bind(value, position);
            List<String> photoList = new ArrayList<>();
            // Collects non-blank image paths whose control in the app config is a FormInput. Only
            // the first one collected is shown.
            for (SValue sValue : value.getValues()) {
                if (sValue instanceof SImageValue) {
                    String imagePath = ((SImageValue) sValue).getPath();
                    Control control = SnappiiApplication.getConfig().getControlById(sValue.getControlId());
                    if (StringUtils.isNotBlank(imagePath) && (control instanceof FormInput)) {
                        photoList.add(imagePath);
                    }
                }
            }

            if (photoList.isEmpty()) {
                imgItemPhoto.setVisibility(View.GONE);
            } else {
                imgItemPhoto.setVisibility(View.VISIBLE);

                String img = photoList.get(0);

                // Both the disk and memory caches are skipped, so the image is loaded fresh on
                // every bind.
                GlideApp.with(itemView)
                        .load(img)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(imgItemPhoto);
            }

            // A new manager is created on every bind. Each recalculated value refreshes the whole
            // text line rather than one field.
            ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(controls, value);
            formulasManager.setNotRecalculateParent(true);
            formulasManager.setEnabled(true);
            formulasManager.setValueRecalculatedListener(new DetailControlsRecalculateListener(value, formulasManager) {
                @Override
                protected void update(String controlId, SValue controlValue) {
                    updateText();
                }
            });
            formulasManager.recalculateAll();
            // Sets the text even when recalculation produced no change, so a reused holder never
            // shows the previous row's text.
            updateText();
        }

    }
}

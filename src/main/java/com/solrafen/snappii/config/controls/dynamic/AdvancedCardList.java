/*
 * Builds the full-screen list of saved cards for a card input. Unlike the address list, all its
 * setup happens in the constructor: id, title, data source, and registering its add and update
 * ListInputAddEditForm with the Config. The cell layout is made lazily on the first getControl.
 * The overrides make the list always show its header panel, allow adding, updating and deleting,
 * and give every cell a fixed height.
 */
package com.solrafen.snappii.config.controls.dynamic;

import android.widget.ImageView;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.controls.AdvancedListControl;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.Image;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.utils.DataSourceEnums;

import java.util.ArrayList;
import java.util.List;

/**
 * The list of the user's saved cards (the local "creditCards" data source) a card input picks from.
 */
public class AdvancedCardList extends AdvancedListControl implements DynamicControl {

    /**
     * Negative id of the cards data source, set in the constructor.
     */
    private static final int CARDS_DATA_SOURCE_ID = -6;
    /**
     * Cell height in canvas units, used both for the cell control frames and getCellViewHeight, so
     * the two stay equal.
     */
    private static final int CELL_HEIGHT = 44;
    /**
     * Width of the brand image at the left of the cell; the number label starts where the image
     * ends.
     */
    private static final int BRAND_WIDTH = 48;

    private CardInput cardInput;

    /**
     * Sets no id, data source or forms, and leaves cardInput null.
     */
    @SuppressWarnings("unused")
    public AdvancedCardList() {
    }

    public AdvancedCardList(CardInput cardInput, Config config) {
        this.cardInput = cardInput;
        setControlId(cardInput.getControlId() + "_card_list");
        // The title comes from the input's header, where the address list uses its input's title.
        setTitle(cardInput.getHeader());
        setControlType(ControlType.FULL_SCREEN);
        setDataSourceId(CARDS_DATA_SOURCE_ID);

        String addFormId = getControlId() + "_add";
        setAddFormControlId(addFormId);
        // Each construction registers new forms; input "pay" gives "pay_card_list",
        // "pay_card_list_add" and "pay_card_list_update".
        config.addDynamicControl(addFormId,
                new ListInputAddEditForm(this, cardInput, DataSourceEnums.SubmissionType.ADD, addFormId));

        String updateFormId = getControlId() + "_update";
        setUpdateFormControlId(updateFormId);
        config.addDynamicControl(updateFormId,
                new ListInputAddEditForm(this, cardInput, DataSourceEnums.SubmissionType.UPDATE, updateFormId));
    }

    /**
     * Makes the cell of a saved card: the brand's image and the card number.
     */
    public void generateCellControls(Config config) {
        // Existing cells are kept, so repeated getControl calls build the defaults once, and cells
        // set elsewhere are not replaced.
        if (getCellControls() != null) {
            return;
        }
        double width = config.getCanvasSettings().getWidth();
        List<Control> cellControls = new ArrayList<>();

        Image brand = new Image();
        brand.setControlId(getControlId() + "-Brand");
        brand.setFrame(new SnappiiFrame(0, 0, BRAND_WIDTH, CELL_HEIGHT));
        brand.setImageFieldId(FieldId.fromString("Brand"));
        // FIT_CENTER keeps the whole brand image inside its 48 by 44 frame.
        brand.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
        cellControls.add(brand);

        Label number = new Label();
        number.setControlId(getControlId() + "-Number");
        // For a canvas width of 320, the number label starts at left 48 with width 272, so the
        // image and the number fill the row.
        number.setFrame(new SnappiiFrame(0, BRAND_WIDTH, width - BRAND_WIDTH, CELL_HEIGHT));
        number.setTextFieldId(FieldId.fromString("Number"));
        number.setTextAlignment("left");
        number.setFontSize(config.getInitTextSize());
        number.setColor(config.getAppTheme().getForegroundColor());
        cellControls.add(number);

        setCellControls(cellControls);
    }

    /** The user's own cards: the list shows its Add / Edit panel and lets the user add, edit and delete them. */
    @Override
    public boolean isShowHeaderPanel() {
        return true;
    }

    @Override
    public boolean isUserHasAddPermission() {
        return true;
    }

    @Override
    public boolean isUserHasUpdatePermission() {
        return true;
    }

    @Override
    public boolean isUserHasDeletePermission() {
        return true;
    }

    @Override
    public int getCellViewHeight() {
        return CELL_HEIGHT;
    }

    @Override
    public Control getControl(Config config) {
        // Cells are made before the list is returned, so callers always receive it with cell
        // controls.
        generateCellControls(config);
        return this;
    }
}

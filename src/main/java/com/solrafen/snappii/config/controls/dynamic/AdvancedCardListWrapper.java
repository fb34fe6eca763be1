/*
 * Lazily builds, once per wrapper, a button control that opens an advanced card list. The first
 * getControl call prepares the list's cell controls, registers the list in the config as a dynamic
 * control, and wraps the list in a button whose id is derived from the card input's id.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiButton;

public class AdvancedCardListWrapper implements DynamicControl {

    /**
     * Lock for the one-time creation in getControl. The field is checked again inside it so that a
     * caller who waited on the lock reuses the control just built instead of generating another.
     */
    private final Object controlLocker = new Object();
    private CardInput cardInput;
    private AdvancedCardList cardList;

    private Control control;

    public AdvancedCardListWrapper(CardInput cardInput, AdvancedCardList cardList) {
        this.cardInput = cardInput;
        this.cardList = cardList;
    }

    /**
     * Example: a card input with id c3 gives c3_card_list_container, which also becomes the
     * button's id.
     */
    public String getControlId() {
        return cardInput.getControlId() + "_card_list_container";
    }

    @Override
    public Control getControl(Config config) {
        if (control == null) {
            synchronized (controlLocker) {
                if (control == null) {
                    control = generateControls(config);
                }
            }
        }
        return control;
    }

    /**
     * Only the config passed on the first getControl call is used; later calls return the cached
     * button.
     */
    private Control generateControls(Config config) {
        cardList.generateCellControls(config);
        config.addDynamicControl(cardList.getControlId(), cardList);

        SnappiiButton button = new SnappiiButton();
        button.setControl(cardList);
        button.setTitle(cardList.getTitle());
        button.setControlId(getControlId());
        return button;
    }
}

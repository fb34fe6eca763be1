/*
 * Button that maps product data fields to shopping-cart fields. The JSON constructor copies the
 * base control, then reads up to five "...FieldId" keys from the button JSON into an ordered list
 * of ShoppingCartMappingItem pairs, each pairing a fixed cart field name with the configured
 * product field id.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class AddToCartButton extends SnappiiButton {

    /**
     * JSON key names read by parseFromJson; they are instance fields, not static.
     */
    public final String ITEM_ID_FIELD = "itemIdFieldId";
    public final String ITEM_NAME_FIELD = "itemNameFieldId";
    public final String ITEM_PRICE_FIELD = "itemPriceFieldId";
    public final String ITEM_DESC_FIELD = "itemDescFieldId";
    public final String ITEM_IMAGE_FIELD = "itemImageFieldId";

    private List<ShoppingCartMappingItem> shoppingCartMapping;

    public AddToCartButton() {
    }

    public AddToCartButton(Control control, JsonObject jsonButton) {
        super(control);
        parseFromJson(jsonButton);
    }

    private void parseFromJson(JsonObject jsonObject) {
        // Built fresh on each parse; entries always follow the order itemId, name, price,
        // description, image, and absent keys are skipped, so a config with only price and image
        // yields two entries.
        this.shoppingCartMapping = new ArrayList<>();

        if (jsonObject.has(ITEM_ID_FIELD)) {
            this.shoppingCartMapping.add(new ShoppingCartMappingItem("itemId", jsonObject.get(ITEM_ID_FIELD).getAsString()));
        }

        if (jsonObject.has(ITEM_NAME_FIELD)) {
            this.shoppingCartMapping.add(new ShoppingCartMappingItem("name", jsonObject.get(ITEM_NAME_FIELD).getAsString()));
        }

        if (jsonObject.has(ITEM_PRICE_FIELD)) {
            this.shoppingCartMapping.add(new ShoppingCartMappingItem("price", jsonObject.get(ITEM_PRICE_FIELD).getAsString()));
        }

        if (jsonObject.has(ITEM_DESC_FIELD)) {
            this.shoppingCartMapping.add(new ShoppingCartMappingItem("description", jsonObject.get(ITEM_DESC_FIELD).getAsString()));
        }

        if (jsonObject.has(ITEM_IMAGE_FIELD)) {
            this.shoppingCartMapping.add(new ShoppingCartMappingItem("image", jsonObject.get(ITEM_IMAGE_FIELD).getAsString()));
        }
    }

    public List<ShoppingCartMappingItem> getShoppingCartMapping() {
        return shoppingCartMapping;
    }

    /**
     * One cart-to-product pair; the cart side is fixed by parseFromJson, the product side comes
     * from the config.
     */
    public static class ShoppingCartMappingItem {
        public String shoppingCartFieldId;
        public String productsFieldId;

        public ShoppingCartMappingItem(String shoppingCartFieldId, String productsFieldId) {
            this.shoppingCartFieldId = shoppingCartFieldId;
            this.productsFieldId = productsFieldId;
        }
    }
}

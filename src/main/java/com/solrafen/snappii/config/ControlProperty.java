/*
 * Gathers the JSON key names read when parsing control properties into one package-private class,
 * so parsers in this package can use a constant instead of repeating the literal. The fields are
 * static but not final, so assigning one changes the key for every reader in the package.
 */
package com.solrafen.snappii.config;

/**
 * Repository of json properties for simple parsing
 */
class ControlProperty {
    /**
     * Each value must match the JSON key exactly, because Gson's JsonObject lookup is
     * case-sensitive; e.g. "albumId" does not find "AlbumId".
     */
    static public String URL = "url";
    static public String ALBUM_USERNAME = "albumUsername";
    static public String ALBUM_PASSWORD = "albumPassword";
    static public String TAB_TYPE = "tabType";
    static public String TAB_IMAGE_URL = "tabImageUrl";
    static public String TAB_NAME = "tabName";
    static public String TAB_ID = "tabId";
    static public String SHOW_SEARCH_BAR = "showSearchBar";
    static public String SEARCH_REST_TEXT = "searchRestrictionText";
    static public String DISABLED_ADD_DISCUSSIONS = "disableAddDiscussions";
    static public String INIT_NAV_BAR_TITLE = "initNavigationBarTitle";
    static public String FIND_DEST_TEXT = "findDestinationText";
    static public String ALBUM_ID = "albumId";
    static public String FORM_ID = "formId";
    static public String ALLOWED_USER_TYPES = "allowedUserTypes";
    static public String DESCRIPTION = "description";
    static public String WEBSITE_URL = "websiteUrl";
    static public String FORCE_RESULT_MATCH = "forceResultMatch";
    static public String EXPLAIN_COM_TITLE = "explainCommunityTitle";
    static public String EXPLAIN_COM_MESSAGE = "explainCommunityMessage";
    static public String SEARCH_TYPE = "searchType";
    static public String SEARCH_TEXT = "searchText";
    static public String NUM = "num";
    static public String SHOW_QR_CODE_IMAGE = "showQRCodeImage";
    static public String QR_CODE_IMAGE_URL = "qrCodeImageUrl";
    static public String LOAD_QR_CODE_LIST = "loadQRCodeList";
    static public String SHOW_SCAN_BUTTON = "showScanButton";
    static public String FORMULA = "formula";
    static public String DATA_SOURCE = "dataSource";
    static public String CONTROL = "control";
    static public String QR_CODE_CONTENT = "qrCodeContent";

    static public String CONTROLS = "controls";
    static public String HTML = "html";
    static public String ENABLE_SHIPPING = "enableShipping";
    static public String ACTIONS = "actions";
    static public String CONTROL_ID = "controlId";
    /**
     * Declared with its modifiers in the other order, which has the same meaning as the fields
     * above.
     */
    public static String SHOW_ONLINE_SWITCH = "showOnlineSwitch";
}

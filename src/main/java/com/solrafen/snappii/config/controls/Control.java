/*
 * Defines the shared read-only contract for every configured UI element and tells Jackson which
 * concrete class each JSON object becomes. When Jackson reads a Control, it takes the object's
 * "jsonType" property, finds that name in the list below and builds the matching class. Children
 * from getControls are also typed as Control, so each of them is resolved the same way, which
 * gives a tree of any depth. Callers then move through that tree with getters such as getControls,
 * getWrappedControl and getControlByControlId, without needing the concrete class.
 */
package com.solrafen.snappii.config.controls;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.solrafen.snappii.config.UserTypeSettings;
import com.solrafen.snappii.config.controls.dynamic.AdvancedAddressList;
import com.solrafen.snappii.config.controls.dynamic.AdvancedAddressListWrapper;
import com.solrafen.snappii.config.controls.dynamic.AdvancedCardList;
import com.solrafen.snappii.config.controls.dynamic.AdvancedControlCustomForm;
import com.solrafen.snappii.config.controls.dynamic.AdvancedControlDefaultForm;
import com.solrafen.snappii.config.controls.dynamic.AdvancedControlDetailWrapper;
import com.solrafen.snappii.config.controls.dynamic.AdvancedMapLocationList;
import com.solrafen.snappii.config.controls.dynamic.ListInputAddEditForm;
import com.solrafen.snappii.config.controls.dynamic.RSSItemControl;
import com.solrafen.snappii.config.themes.ButtonTheme;

import java.util.List;

/**
 * Jackson writes the subtype name into a "jsonType" field inside the object when serializing and
 * reads it back from that field when deserializing, so every stored control object carries it.
 * With Jackson's default settings, an object whose jsonType is missing, or is not one of the names
 * below, cannot be read as a Control.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "jsonType")
@JsonSubTypes({
        // Each entry pairs a class with its JSON name, and here every name equals the class's
        // simple name. The match is exact, so JSON that still uses an old string stops being
        // readable once that string is changed. CountInput extends TextInput but has its own name,
        // so "TextInput" always yields a plain TextInput. A new implementation must be added here
        // before Jackson can read it through Control.
        @JsonSubTypes.Type(value = AdvancedCardList.class, name = "AdvancedCardList"),
        @JsonSubTypes.Type(value = AdvancedGalleryControl.class, name = "AdvancedGalleryControl"),
        @JsonSubTypes.Type(value = AdvancedListControl.class, name = "AdvancedListControl"),
        @JsonSubTypes.Type(value = AdvancedAddressList.class, name = "AdvancedAddressList"),
        @JsonSubTypes.Type(value = FormReportList.class, name = "FormReportList"),
        @JsonSubTypes.Type(value = ShoppingCart.class, name = "ShoppingCart"),
        @JsonSubTypes.Type(value = TableSelectionControl.class, name = "TableSelectionControl"),
        @JsonSubTypes.Type(value = AdvancedMapControl.class, name = "AdvancedMapControl"),
        @JsonSubTypes.Type(value = CalendarButton.class, name = "CalendarButton"),
        @JsonSubTypes.Type(value = AdvancedMapLocationList.class, name = "AdvancedMapLocationList"),
        @JsonSubTypes.Type(value = SnappiiButton.class, name = "SnappiiButton"),
        @JsonSubTypes.Type(value = AddToCartButton.class, name = "AddToCartButton"),
        @JsonSubTypes.Type(value = AddToContactsButton.class, name = "AddToContactsButton"),
        @JsonSubTypes.Type(value = AddToFavoritesButton.class, name = "AddToFavoritesButton"),
        @JsonSubTypes.Type(value = AdvancedAddressListWrapper.class, name = "AdvancedAddressListWrapper"),
        @JsonSubTypes.Type(value = AdvancedLabel.class, name = "AdvancedLabel"),
        @JsonSubTypes.Type(value = AudioPlayer.class, name = "AudioPlayer"),
        @JsonSubTypes.Type(value = BrowserButton.class, name = "BrowserButton"),
        @JsonSubTypes.Type(value = CallButton.class, name = "CallButton"),
        @JsonSubTypes.Type(value = ClearButton.class, name = "ClearButton"),
        @JsonSubTypes.Type(value = CommunityControl.class, name = "CommunityControl"),
        @JsonSubTypes.Type(value = CommunityQuestionControl.class, name = "CommunityQuestionControl"),
        @JsonSubTypes.Type(value = CustomButton.class, name = "CustomButton"),
        @JsonSubTypes.Type(value = DataPreloadButton.class, name = "DataPreloadButton"),
        @JsonSubTypes.Type(value = DSCalculatedField.class, name = "DSCalculatedField"),
        @JsonSubTypes.Type(value = DrawingButton.class, name = "DrawingButton"),
        @JsonSubTypes.Type(value = EmailButton.class, name = "EmailButton"),
        @JsonSubTypes.Type(value = EmailPhotoButton.class, name = "EmailPhotoButton"),
        @JsonSubTypes.Type(value = FavoritesControl.class, name = "FavoritesControl"),
        @JsonSubTypes.Type(value = ForgotPasswordButton.class, name = "ForgotPasswordButton"),

        // Declaration for all inputs
        @JsonSubTypes.Type(value = AddressInput.class, name = "AddressInput"),
        @JsonSubTypes.Type(value = CardInput.class, name = "CardInput"),
        @JsonSubTypes.Type(value = MultilineEntryInput.class, name = "MultilineEntryInput"),
        @JsonSubTypes.Type(value = TableInput.class, name = "TableInput"),
        @JsonSubTypes.Type(value = AudioInput.class, name = "AudioInput"),
        @JsonSubTypes.Type(value = ChartControl.class, name = "ChartControl"),
        @JsonSubTypes.Type(value = CodeInput.class, name = "CodeInput"),
        @JsonSubTypes.Type(value = DocumentUploadInput.class, name = "DocumentUploadInput"),
        @JsonSubTypes.Type(value = DrawingInput.class, name = "DrawingInput"),
        @JsonSubTypes.Type(value = FileUploadInput.class, name = "FileUploadInput"),
        @JsonSubTypes.Type(value = LocationInput.class, name = "LocationInput"),
        @JsonSubTypes.Type(value = LoginSignUpInput.class, name = "LoginSignUpInput"),
        @JsonSubTypes.Type(value = BooleanInput.class, name = "BooleanInput"),
        @JsonSubTypes.Type(value = CalculatedField.class, name = "CalculatedField"),
        @JsonSubTypes.Type(value = DatetimeInput.class, name = "DatetimeInput"),
        @JsonSubTypes.Type(value = MultipleChoiceList.class, name = "MultipleChoiceList"),
        @JsonSubTypes.Type(value = TextInput.class, name = "TextInput"),
        @JsonSubTypes.Type(value = PhotoInput.class, name = "PhotoInput"),
        @JsonSubTypes.Type(value = RadioGroup.class, name = "RadioGroup"),
        @JsonSubTypes.Type(value = VideoInput.class, name = "VideoInput"),

        @JsonSubTypes.Type(value = GetDirectionsButton.class, name = "GetDirectionsButton"),
        @JsonSubTypes.Type(value = Image.class, name = "Image"),
        @JsonSubTypes.Type(value = Label.class, name = "Label"),
        @JsonSubTypes.Type(value = LoginButton.class, name = "LoginButton"),
        @JsonSubTypes.Type(value = LogoutButton.class, name = "LogoutButton"),
        @JsonSubTypes.Type(value = MapNearbyControl.class, name = "MapNearbyControl"),
        @JsonSubTypes.Type(value = MapButton.class, name = "MapButton"),
        @JsonSubTypes.Type(value = NavigationButton.class, name = "NavigationButton"),
        @JsonSubTypes.Type(value = NavigationDivider.class, name = "NavigationDivider"),
        @JsonSubTypes.Type(value = NearbyBusinessListControl.class, name = "NearbyBusinessListControl"),
        @JsonSubTypes.Type(value = NearbyButton.class, name = "NearbyButton"),
        @JsonSubTypes.Type(value = NearbyItemControl.class, name = "NearbyItemControl"),
        @JsonSubTypes.Type(value = NearbyNoCategoriesButton.class, name = "NearbyNoCategoriesButton"),
        @JsonSubTypes.Type(value = NotificationItemControl.class, name = "NotificationItemControl"),
        @JsonSubTypes.Type(value = NotificationsControl.class, name = "NotificationsControl"),
        @JsonSubTypes.Type(value = PDFButton.class, name = "PDFButton"),
        @JsonSubTypes.Type(value = PDFViewerControl.class, name = "PDFViewerControl"),
        @JsonSubTypes.Type(value = PostToSocialButton.class, name = "PostToSocialButton"),
        @JsonSubTypes.Type(value = PostFacebookButton.class, name = "PostFacebookButton"),
        @JsonSubTypes.Type(value = PostTwitterButton.class, name = "PostTwitterButton"),
        @JsonSubTypes.Type(value = QRCodeButton.class, name = "QRCodeButton"),
        @JsonSubTypes.Type(value = QRScannerButton.class, name = "QRScannerButton"),
        @JsonSubTypes.Type(value = RadioInput.class, name = "RadioInput"),
        @JsonSubTypes.Type(value = ReminderButton.class, name = "ReminderButton"),
        @JsonSubTypes.Type(value = RemoveAccountButton.class, name = "RemoveAccountButton"),
        @JsonSubTypes.Type(value = ResetButton.class, name = "ResetButton"),
        @JsonSubTypes.Type(value = ReviewListControl.class, name = "ReviewListControl"),
        @JsonSubTypes.Type(value = RSSItemControl.class, name = "RSSItemControl"),
        @JsonSubTypes.Type(value = RSSReaderButton.class, name = "RSSReaderButton"),
        @JsonSubTypes.Type(value = ScannerDetailControl.class, name = "ScannerDetailControl"),
        @JsonSubTypes.Type(value = SearchButton.class, name = "SearchButton"),
        @JsonSubTypes.Type(value = SectionBreaker.class, name = "SectionBreaker"),
        @JsonSubTypes.Type(value = SelectButton.class, name = "SelectButton"),
        @JsonSubTypes.Type(value = SelectContactButton.class, name = "SelectContactButton"),
        @JsonSubTypes.Type(value = SendSMSButton.class, name = "SendSMSButton"),
        @JsonSubTypes.Type(value = ShareButton.class, name = "ShareButton"),
        @JsonSubTypes.Type(value = SignupButton.class, name = "SignupButton"),
        @JsonSubTypes.Type(value = StopTrackingButton.class, name = "StopTrackingButton"),
        @JsonSubTypes.Type(value = TrackingButton.class, name = "TrackingButton"),
        @JsonSubTypes.Type(value = SubmitButton.class, name = "SubmitButton"),
        @JsonSubTypes.Type(value = SubscriptionButton.class, name = "SubscriptionButton"),
        @JsonSubTypes.Type(value = UniversalFormControl.class, name = "UniversalFormControl"),
        @JsonSubTypes.Type(value = LoginControl.class, name = "LoginControl"),
        @JsonSubTypes.Type(value = SignUpControl.class, name = "SignUpControl"),
        @JsonSubTypes.Type(value = PaymentControl.class, name = "PaymentControl"),
        @JsonSubTypes.Type(value = PdfFormControl.class, name = "PdfFormControl"),
        @JsonSubTypes.Type(value = VideoButton.class, name = "VideoButton"),
        @JsonSubTypes.Type(value = VideoPlayer.class, name = "VideoPlayer"),
        @JsonSubTypes.Type(value = AdvancedControlCustomForm.class, name = "AdvancedControlCustomForm"),
        @JsonSubTypes.Type(value = AdvancedControlDefaultForm.class, name = "AdvancedControlDefaultForm"),
        @JsonSubTypes.Type(value = AdvancedControlDetailWrapper.class, name = "AdvancedControlDetailWrapper"),
        @JsonSubTypes.Type(value = ListInputAddEditForm.class, name = "ListInputAddEditForm"),
        @JsonSubTypes.Type(value = CalculateButton.class, name = "CalculateButton"),
        @JsonSubTypes.Type(value = CountInput.class, name = "CountInput"),
        @JsonSubTypes.Type(value = MultiTabControl.class, name = "MultiTabControl"),
        @JsonSubTypes.Type(value = MultiplePhotoInput.class, name = "MultiplePhotoInput"),
})
public interface Control {

    // Marked deprecated, so code that names this enum or getControlView gets compiler warnings.
    // Every implementation must still supply getControlView, because that method stays abstract.
    @Deprecated
    enum ControlView {
        /**
         * Under Jackson's default enum handling these are written and matched by constant name, so
         * renaming a constant changes the JSON text it accepts.
         */
        TAB,
        BUTTON,
        DETAIL_VIEW
    }

    UserTypeSettings getAllowedUserTypes();

    // getName, getTitle and getLabel are separate String getters, so implementations may return
    // different text for each, and callers cannot treat them as interchangeable.
    String getName();

    // Viewing and enabling conditions are exposed as two independent Formula getters.
    Formula getViewingFormula();

    Formula getEnablingFormula();

    String getTitle();

    // This interface does not tie the returned ControlType to the jsonType name the object was
    // read with; the two come from different places.
    ControlType getControlType();

    @Deprecated
    ControlView getControlView();

    // Returns an int, unlike the deprecated ControlView enum, and this interface defines no
    // mapping between the two.
    int getControlViewType();

    String getImageUrl();

    // Declared on the shared interface, so every control returns a ButtonTheme, including subtypes
    // that are not buttons.
    ButtonTheme getTheme();

    // Children are typed as Control, so a container may hold any mix of the registered subtypes,
    // and each child may hold its own children. Code that walks this list recursively must handle
    // any depth.
    List<Control> getControls();

    boolean isAutoMoveIfHidden();

    String getControlId();

    // A boolean of its own rather than one derived from getControls, so this answer and the size
    // of the child list are not forced to agree.
    boolean isControlContainer();

    AdSettings getAdSettings();

    List<SnappiiPage> getPages();

    String getCustomFontName();

    String getCustomFontStyle();

    String getLabel();

    String getTableInputId();

    SnappiiFrame getFrame();

    String getControlTypeConfig();

    // How the search runs is left to each implementation. The contract does not say whether it
    // covers only direct children or the whole subtree, or what is returned when nothing matches,
    // so callers cannot rely on a non-null result.
    Control getControlByControlId(String controlId);

    boolean isSharingEnabled();



    /**
     * Get the Control wrapped by this one.
     */
    Control getWrappedControl();

    // Returned as a plain id String rather than a Control, so turning it into an object needs a
    // separate lookup.
    String getLinkedControlId();

}

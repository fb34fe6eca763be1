/*
 * Builds the SValue objects that hold each form control's state, choosing the value class from the
 * control's runtime type. createNewSValue fills a value from the control's own configuration only.
 * It then sets starting enabled and visible flags from the control's formulas, from
 * calculated-field visibility and, for subscription buttons, from purchase state.
 * createControlValue does the same when a DatasourceItem is at hand: it reads the matching fields
 * through DataSourceUtils, and valueResolver falls back to createNewSValue whenever no record
 * value was found. Table inputs recurse through createControlValue for every child record, and
 * both entry points can return null for a control no branch recognises.
 */
package com.solrafen.snappii.values;

import android.location.Address;
import android.location.Location;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedLabel;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.AudioPlayer;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.ChartControl;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.CountInput;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.FavoritesControl;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.Image;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.MapButton;
import com.solrafen.snappii.config.controls.MultiTabControl;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.MultiplePhotoInput;
import com.solrafen.snappii.config.controls.NearbyBusinessListControl;
import com.solrafen.snappii.config.controls.NearbyButton;
import com.solrafen.snappii.config.controls.NearbyItemControl;
import com.solrafen.snappii.config.controls.NearbyNoCategoriesButton;
import com.solrafen.snappii.config.controls.PDFButton;
import com.solrafen.snappii.config.controls.PDFViewerControl;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.RSSReaderButton;
import com.solrafen.snappii.config.controls.RadioGroup;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.ScannerDetailControl;
import com.solrafen.snappii.config.controls.SearchButton;
import com.solrafen.snappii.config.controls.SubscriptionButton;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.VideoButton;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.iap.Purchase;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.iap.PurchasesInfo;
import com.solrafen.snappii.iap.SkuDetails;
import com.solrafen.snappii.interfaces.HasDefaultValue;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.utils.view.TableUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Holds no fields, only static methods; the only outside state read is the SnappiiApplication
 * instance (current location, address, config and purchase info).
 */
public class SValueFactory {

    /**
     * A NearbyButton value carries nothing but the control id.
     */
    private static SListCategoriesValue getSListCategoriesValue(Control control) {
        SListCategoriesValue sListCategoriesValue = new SListCategoriesValue();
        sListCategoriesValue.setControlId(control.getControlId());
        return sListCategoriesValue;
    }

    /**
     * Only NearbyNoCategoriesButton gets a query, taken from its search text; search, favorites
     * and nearby-list controls get the id alone.
     */
    private static SBusinessListValue getSBusinessListValue(Control control) {
        SBusinessListValue sBusinessListValue = new SBusinessListValue();
        sBusinessListValue.setControlId(control.getControlId());
        if (control instanceof NearbyNoCategoriesButton) {
            sBusinessListValue.setQuery(((NearbyNoCategoriesButton) control).getSearchText());
        }
        return sBusinessListValue;
    }

    private static SBusinessValue getSBusinessValue(Control control) {
        SBusinessValue sBusinessValue = new SBusinessValue();
        sBusinessValue.setControlId(control.getControlId());
        return sBusinessValue;
    }

    /**
     * The cast throws ClassCastException for any other control, so this is called only from the
     * DatetimeInput branch; the input's format is copied onto the value.
     */
    private static SCalendarValue getSCalendarValue(Control control) {
        DatetimeInput datetimeInput = (DatetimeInput) control;
        SCalendarValue value = SCalendarValue.createEmpty();
        value.setControlId(datetimeInput.getControlId());
        value.setFormat(datetimeInput.getFormat());
        return value;
    }

    private static SCodeValue getSCodeValue(Control control) {
        SCodeValue value = SCodeValue.createEmpty();
        value.setControlId(control.getControlId());
        return value;
    }

    /**
     * Called only from the BrowserButton / PDFViewerControl branch. A browser button copies all
     * six display settings; a PDF viewer is flagged as such and gets only its URL.
     */
    private static SWebViewValue getSWebViewValue(Control control) {
        SWebViewValue sWebViewValue = new SWebViewValue(control.getControlId());
        if (control instanceof BrowserButton) {
            BrowserButton button = (BrowserButton) control;
            sWebViewValue.setUrl(button.getUrl());
            sWebViewValue.setHtml(button.getHtml());
            sWebViewValue.setZipFileUrl(button.getZipFileUrl());
            sWebViewValue.setCodeSource(button.getCodeSource());
            sWebViewValue.setIndexPath(button.getIndexPath());
            sWebViewValue.setNewWebTab(button.isNewWebTab());
        } else if (control instanceof PDFViewerControl) {
            PDFViewerControl pdfControl = (PDFViewerControl) control;
            sWebViewValue.setPDFViewer(true);
            sWebViewValue.setUrl(pdfControl.getUrl());
        }
        return sWebViewValue;
    }

    /**
     * The instanceof chain is tested top to bottom and the first match wins, so a control matching
     * several types takes the earliest branch; reordering branches changes which value class a
     * control gets. No datasource record is consulted here.
     */
    public static SValue createNewSValue(Control control) {
        SValue value;
        if (control instanceof TableSelectionControl) {
            TableSelectionControl tableSelectionControl = (TableSelectionControl) control;
            STableSelectionValue tableSelectionValue = new STableSelectionValue(tableSelectionControl.getControlId());
            value = tableSelectionValue;
            tableSelectionValue.setFields(tableSelectionControl.getFields());
            // hasCondition is true only when the control's type is INVISIBLE.
            tableSelectionValue.setHasCondition(ControlType.INVISIBLE.equals(tableSelectionControl.getControlType()));
        } else if (control instanceof AddressInput) {
            value = new SAddressInputValue(control.getControlId());
        } else if (control instanceof CardInput) {
            value = new SCardInputValue(control.getControlId());
        } else if (control instanceof AbstractTableInput) {
            STableInputValue tableInputValue = new STableInputValue(control.getControlId());
            value = tableInputValue;
            // A table input always starts with no rows and is marked empty; rows are added only in
            // createControlValue.
            tableInputValue.setEmpty(true);
        } else if (control instanceof Image) {
            SImageValue sImageValue = new SImageValue();
            value = sImageValue;
            sImageValue.setControlId(control.getControlId());
            sImageValue.setPath(control.getImageUrl());
        } else if (control instanceof Label) {
            value = new SValue(control.getControlId());
            Label label = (Label) control;
            value.setTextValue(label.getText());
        } else if (control instanceof AdvancedLabel) {
            String textValue = ((AdvancedLabel) control).getText();
            value = new SValue(((AdvancedLabel) control).getControlId());
            value.setTextValue(textValue);
        } else if (control instanceof TextInput) {
            // createEmpty gives a numeric value for NUMBER inputs and a plain value otherwise; the
            // id must be set afterwards because createEmpty does not know the control.
            value = createEmpty(((TextInput) control).getDataType());
            value.setControlId(control.getControlId());
        } else if (control instanceof BooleanInput) {
            BooleanInput booleanInput = (BooleanInput) control;
            SBooleanValue sBooleanValue = SBooleanValue.createEmpty();
            value = sBooleanValue;
            sBooleanValue.setControlId(booleanInput.getControlId());
            sBooleanValue.setYesValue(booleanInput.getYesValue());
            sBooleanValue.setNoValue(booleanInput.getNoValue());
            // A boolean always starts unchecked, yet is explicitly not empty, so an untouched
            // checkbox counts as filled.
            sBooleanValue.setChecked(false);
            sBooleanValue.setEmpty(false);
        } else if (control instanceof DatetimeInput) {
            value = getSCalendarValue(control);
        } else if (control instanceof MultipleChoiceList) {
            value = getSListValue((MultipleChoiceList) control);
        } else if (control instanceof NearbyButton) {
            value = getSListCategoriesValue(control);
        } else if (control instanceof NearbyBusinessListControl
                || control instanceof NearbyNoCategoriesButton
                || control instanceof SearchButton
                || control instanceof FavoritesControl) {
            value = getSBusinessListValue(control);
        } else if (control instanceof NearbyItemControl) {
            value = getSBusinessValue(control);
        } else if (control instanceof CodeInput) {
            value = getSCodeValue(control);
        } else if (control instanceof VideoInput) {
            // Recording inputs start with no media and marked empty.
            value = new SVideoValue(control.getControlId());
            value.setEmpty(true);
        } else if (control instanceof AudioInput) {
            value = new SAudioValue(control.getControlId());
            value.setEmpty(true);
        } else if (control instanceof VideoPlayer) {
            SVideoValue sVideoValue = new SVideoValue();
            value = sVideoValue;
            VideoPlayer videoPlayer = (VideoPlayer) control;
            sVideoValue.setControlId(videoPlayer.getControlId());
            sVideoValue.setPath(videoPlayer.getMediaUrl());
            sVideoValue.setThumbnail(videoPlayer.getThumbnailUrl());
            // A player counts as empty only when its media URL is null or "", e.g. a configured
            // URL with no thumbnail is still non-empty.
            sVideoValue.setEmpty(StringUtils.isEmpty(sVideoValue.getPath()));
        } else if (control instanceof AudioPlayer) {
            SAudioValue sAudioValue = new SAudioValue();
            value = sAudioValue;
            AudioPlayer audioPlayer = (AudioPlayer) control;
            sAudioValue.setControlId(audioPlayer.getControlId());
            sAudioValue.setPath(audioPlayer.getMediaUrl());
            sAudioValue.setEmpty(StringUtils.isEmpty(sAudioValue.getPath()));
        } else if (control instanceof ChartControl) {
            SChartValue sChartValue = SChartValue.createEmpty();
            value = sChartValue;
            sChartValue.setControlId(((ChartControl) control).getControlId());
            sChartValue.setEmpty(true);
        } else if (control instanceof RadioInput) {
            SRadioInputValue sRadioInputValue = new SRadioInputValue();
            value = sRadioInputValue;
            RadioInput radioInput = (RadioInput) control;
            sRadioInputValue.setControlId(radioInput.getControlId());
            // Each radio option carries its own checked flag, text and group id.
            sRadioInputValue.setChecked(radioInput.isChecked());
            sRadioInputValue.setTextValue(radioInput.getValue());
            sRadioInputValue.setGroupId(radioInput.getGroupId());
        } else if (control instanceof RadioGroup) {
            value = SValue.createEmpty();
            value.setControlId(control.getControlId());
        } else if (control instanceof BrowserButton || control instanceof PDFViewerControl) {
            value = getSWebViewValue(control);
        } else if (control instanceof RSSReaderButton) {
            value = new SValue(control.getControlId());
            // The RSS feed URL is kept in the text value.
            value.setTextValue(((RSSReaderButton) control).getUrl());
        } else if (control instanceof PhotoInput || control instanceof DrawingInput) {
            SImageValue sImageValue = SImageValue.createEmpty();
            value = sImageValue;
            sImageValue.setControlId(control.getControlId());
            // The cast relies on both PhotoInput and DrawingInput implementing HasDefaultValue;
            // otherwise it throws ClassCastException.
            String defaultValue = ((HasDefaultValue) control).getDefaultValue();
            // A null or "" default leaves the image empty with no path; any other string becomes
            // the path and marks it filled.
            boolean empty = defaultValue == null || defaultValue.isEmpty();
            sImageValue.setEmpty(empty);
            if (!empty) {
                sImageValue.setPath(defaultValue);
            }
        } else if (control instanceof LocationInput) {
            SLocationValue sLocationValue = SLocationValue.createEmpty();
            value = sLocationValue;
            sLocationValue.setControlId(control.getControlId());
            // Only when the control asks for a default location is the application's current
            // location used; if Utils reports it empty, the value stays as createEmpty left it.
            if (((LocationInput) control).isDefaultValue()) {
                Location location = SnappiiApplication.getInstance().getLocation();
                if (!Utils.isLocationEmpty(location)) {
                    sLocationValue.setLatitude(location.getLatitude());
                    sLocationValue.setLongitude(location.getLongitude());
                    Address address = SnappiiApplication.getInstance().getAddress();
                    if (address != null) {
                        // The description is filled only when the application also has an address.
                        sLocationValue.setDescription(LocationUtils.addressToString(address));
                    }
                    sLocationValue.setEmpty(false);
                    // initializeDefault runs only after coordinates and description are set, and
                    // only in the non-empty case.
                    sLocationValue.initializeDefault();
                }
            }
        } else if (control instanceof VideoButton) {
            value = SValue.createEmpty();
            value.setControlId(control.getControlId());
            // The configured video id is stored as the text value.
            value.setTextValue(((VideoButton) control).getYoutubeId());
        } else if (control instanceof DSCalculatedField) {
            value = getDSFieldNewValue((DSCalculatedField) control);
            value.setControlId(control.getControlId());
        } else if (control instanceof CalculatedField) {
            CalculatedField calculatedField = (CalculatedField) control;
            DataType dataType = calculatedField.getFieldType();
            // The four time-based field types all map to a calendar value; every other type goes
            // through createEmpty.
            if (DataType.TIME.equals(dataType) || DataType.DATE.equals(dataType) || DataType.DATETIME.equals(dataType) || DataType.FULL_TIME.equals(dataType)) {
                SCalendarValue sCalendarValue = SCalendarValue.createEmpty();
                value = sCalendarValue;
                sCalendarValue.setFormat(calculatedField.getFieldType());
            } else {
                value = createEmpty(dataType);
            }
            value.setControlId(control.getControlId());
        } else if (control instanceof DocumentUploadInput) {
            SPdfFormValue pdfFormValue = SPdfFormValue.createEmpty();
            value = pdfFormValue;
            pdfFormValue.setControlId(control.getControlId());
        } else if (control instanceof UniversalForm && UniversalForm.FrameType.FRAMED_VIEW == ((UniversalForm) control).getFrameType()) {
            UniversalForm form = (UniversalForm) control;
            value = new SFormValue(control.getControlId());
            FormAction formAction = form.getDataSourceAction();
            if (formAction != null) {
                // UPDATE maps to mode 2 and ADD to mode 1; any other submission type leaves the
                // mode as the constructor set it.
                switch (formAction.getSubmissionType()) {
                    case UPDATE:
                        ((SFormValue) value).setMode(2);
                        break;
                    case ADD:
                        ((SFormValue) value).setMode(1);
                        break;
                }
            }
        } else if (control instanceof PDFButton) {
            SPdfButtonValue pdfControlValue = new SPdfButtonValue(control.getControlId());
            pdfControlValue.setControlId(control.getControlId());
            pdfControlValue.setTextValue(control.getLabel());
            pdfControlValue.setPath(control.getImageUrl());
            // Empty only when both image path and label are null or ""; e.g. no image but a label
            // "Open" gives a non-empty value.
            pdfControlValue.setEmpty((pdfControlValue.getPath() == null || pdfControlValue.getPath().isEmpty())
                    && (pdfControlValue.getTextValue() == null || pdfControlValue.getTextValue().isEmpty()));
            value = pdfControlValue;
        } else if (control instanceof FileUploadInput) {
            FileUploadInput documentUpload = (FileUploadInput) control;
            SDataUploadValue sDataUploadValue = new SDataUploadValue(documentUpload.getControlId());
            value = sDataUploadValue;
            sDataUploadValue.setControlId(documentUpload.getControlId());
            sDataUploadValue.setTextValue(documentUpload.getLabel());
            sDataUploadValue.setPath(documentUpload.getImageUrl());
            sDataUploadValue.setDocumentType(documentUpload.getDocumentType());
            sDataUploadValue.setAddType(documentUpload.getAddType());

            sDataUploadValue.setEmpty((sDataUploadValue.getPath() == null || sDataUploadValue.getPath().isEmpty())
                    && (sDataUploadValue.getTextValue() == null || sDataUploadValue.getTextValue().isEmpty()));
        } else if (control instanceof DataPreloadButton && ((DataPreloadButton) control).hasOfflineMode()) {
            SOfflineDataPreloadValue offlineDataPreloadValue = new SOfflineDataPreloadValue();
            value = offlineDataPreloadValue;
            offlineDataPreloadValue.setControlId(control.getControlId());
            offlineDataPreloadValue.setEmpty(false);
        } else if (ControlType.BUTTON_IMAGE.equals(control.getControlType()) || ControlType.BUTTON_TEXT.equals(control.getControlType())) {
            SImageValue buttonValue;
            // A button wrapping a table selection gets a selection value keyed by the wrapped
            // control's id, while the outer value still takes the button's own id below.
            if (control.getWrappedControl() != null && control.getWrappedControl() instanceof TableSelectionControl) {
                buttonValue = new STableSelectionButtonValue(new STableSelectionValue(control.getWrappedControl().getControlId()));
            } else {
                buttonValue = new SImageValue();
            }
            value = buttonValue;
            buttonValue.setControlId(control.getControlId());
            buttonValue.setTextValue(control.getLabel());
            buttonValue.setPath(control.getImageUrl());
            // Same emptiness rule as the PDF button: empty only when both path and label are
            // missing.
            buttonValue.setEmpty((buttonValue.getPath() == null || buttonValue.getPath().isEmpty())
                    && (buttonValue.getTextValue() == null || buttonValue.getTextValue().isEmpty()));
        } else if (control instanceof AdvancedControl) {
            value = SValue.createEmpty();
            value.setControlId(control.getControlId());
        } else if (control instanceof MultiplePhotoInput) {
            MultiplePhotoInput photoInput = (MultiplePhotoInput) control;
            SPhotoSetValue sPhotoSetValue = new SPhotoSetValue(photoInput.getControlId());
            value = sPhotoSetValue;
            // Default photos are added only when the list is non-null and non-empty; otherwise the
            // set is marked empty.
            List<SPhotoSetValue.PhotoItem> defaults = photoInput.getDefaultValues();
            boolean empty = defaults == null || defaults.isEmpty();
            sPhotoSetValue.setEmpty(empty);
            if (!empty) {
                sPhotoSetValue.addAll(defaults);
            }
        } else {
            // An unrecognised control yields null and skips the flag step below; callers such as
            // the table-row loop check for null.
            value = null;
        }

        if (value != null) {
            Formula enablingFormula = control.getEnablingFormula();
            if (enablingFormula != null) {
                // The starting enabled flag is true when the formula text is null or "" or the
                // formula is inverted, and false otherwise; with no formula object the flag is
                // left as the value class set it.
                value.setEnabled(StringUtils.isEmpty(enablingFormula.getFormula()) || enablingFormula.isInverted());
            }
            Formula viewingFormula = control.getViewingFormula();
            if (viewingFormula != null) {
                // Same rule for visibility, but tested with isBlank, so formula text of only
                // whitespace also counts as none.
                value.setVisible(StringUtils.isBlank(viewingFormula.getFormula()) || viewingFormula.isInverted());
            }
            if (control instanceof CalculatedField) {
                // A calculated field whose control is not visible ends both disabled and hidden,
                // whatever the formulas gave; e.g. enabled true and isVisible false gives enabled
                // false.
                value.setEnabled(value.isEnabled() && ((CalculatedField) control).isVisible());
                value.setVisible(value.isVisible() && ((CalculatedField) control).isVisible());
            }
            if (control instanceof SubscriptionButton) {
                // A subscription button stays enabled only if the formulas allowed it and the
                // purchase check also allows it.
                boolean purchaseAllowed = isEnabledSubscriptionButton((SubscriptionButton) control);
                value.setEnabled(value.isEnabled() && purchaseAllowed);
            }
        }
        return value;
    }

    /**
     * Only NUMBER gets a numeric value; every other type, including date types, gets a plain
     * SValue. dataType must be non-null, since switching on a null enum throws
     * NullPointerException.
     */
    private static SValue createEmpty(DataType dataType) {
        SValue value;
        switch (dataType) {
            case NUMBER:
                value = SNumericValue.createEmpty();
                break;
            default:
                value = SValue.createEmpty();
        }
        return value;
    }

    /**
     * A value read from the record wins; null falls back to a fresh configured value, which is
     * itself null for unrecognised controls.
     */
    private static SValue valueResolver(SValue lastValue, Control control) {
        return (lastValue == null) ? createNewSValue(control) : lastValue;
    }

    /**
     * Creates the datasource-item set only when the list's source is DATA_SOURCE.
     */
    public static SListValue getSListValue(MultipleChoiceList listControl) {
        return getSListValue(listControl, false);
    }

    /**
     * Picks the value class from the field's type string; the control id is not set here, so
     * callers set it (as createNewSValue does). A null type string throws NullPointerException
     * from the switch.
     */
    public static SValue getDSFieldNewValue(DSCalculatedField dsCalculatedField) {
        SValue value;

        switch(dsCalculatedField.getDsFieldType()) {
            case "text":
                value = SValue.createEmpty();
                break;
            case "numeric":
                value = SNumericValue.createEmpty();
                break;
            case "image":
                value = SImageValue.createEmpty();
                break;
            case "date":
            case "datetime":
            case "time":
            case "fulltime":
                // The calendar format comes from getFieldType, not from the type string that chose
                // this case.
                SCalendarValue calendarValue = SCalendarValue.createEmpty();
                value = calendarValue;
                calendarValue.setFormat(dsCalculatedField.getFieldType());
                break;
            case "address":
                value = SValue.createEmpty();
                break;
            case "location":
                value = SLocationValue.createEmpty();
                break;
            case "boolean":
                value = SBooleanValue.createEmpty();
                break;
            case "audio":
                value = SAudioValue.createEmpty();
                break;
            case "video":
                value = SVideoValue.createEmpty();
                break;
            case "datasourceitem":
                value = new SCalculatedFieldValue();
                break;
            case "photoset":
                value = new SPhotoSetValue();
                break;
            // An unknown type string is logged and still yields a plain SValue, so this method
            // never returns null.
            default:
                value = new SValue();
                Timber.e("DS field " + dsCalculatedField.getControlId() + " with unknown data type");
        }
        return value;
    }

    /**
     * Treats autofill as not requested; only controls with autofill enabled then read the record.
     */
    public static SValue createControlValue(Control control, DatasourceItem dsItem) {
        return createControlValue(control, dsItem, false);
    }

    //control and datasource value resolving
    public static SValue createControlValue(Control control, DatasourceItem dsItem, boolean isAutoFillRequested) {
        // As in createNewSValue, branches are tested in order and the first match wins; most
        // branches read the record and hand the result to valueResolver, so a missing field falls
        // back to the control's configured value.
        SValue value;
        // Tested before the autofill check, so photo sets are always loaded from the record.
        if (control instanceof MultiplePhotoInput) {
            SValue dsValue = DataSourceUtils.getValueFromDatasourceItem(dsItem, control);
            if (dsValue != null) {
                dsValue.setControlId(control.getControlId());
            }
            value = valueResolver(dsValue, control);
        } else if (control instanceof FormInput && !isAutoFillRequested && !((FormInput) control).isEnableAutoFill()) {
            value = valueResolver(null, control);
        } else if (control instanceof TextInput
                || control instanceof BooleanInput
                || control instanceof DatetimeInput
                || control instanceof Image
                || control instanceof PhotoInput
                || control instanceof DrawingInput
                || control instanceof AudioInput
                || control instanceof RadioGroup
                || control instanceof AddressInput) {
            SValue dsValue = DataSourceUtils.getValueFromDatasourceItem(dsItem, control);
            // CountInput is reached only through one of the types listed above. The record text is
            // kept with the item's primary key; with no record value the minimum becomes the text,
            // e.g. minimum 0 gives "0". dsValue is then never null, so no fallback occurs.
            if (control instanceof CountInput) {
                SCountValue sCountValue = new SCountValue();
                if (dsValue != null) {
                    sCountValue.setTextValue(dsValue.getTextValue());
                    sCountValue.setDSItemPrimaryKey(dsItem.getPrimaryKey());
                } else {
                    sCountValue.setTextValue(String.valueOf(((CountInput) control).getMinValue()));
                }
                dsValue = sCountValue;
            } else if (control instanceof AddressInput) {
                SAddressInputValue addressInputValue = new SAddressInputValue(control.getControlId());
                if (dsValue != null) {
                    addressInputValue.setAddress(new SAddressInputValue.Address()
                            .setline1(dsItem.getRawValues().get("AddressLine1"))
                            .setline2(dsItem.getRawValues().get("AddressLine2"))
                            .setCity(dsItem.getRawValues().get("AddressCity"))
                            .setState(dsItem.getRawValues().get("AddressState"))
                            .setCountry(dsItem.getRawValues().get("AddressCountry"))
                            .setZip(dsItem.getRawValues().get("AddressZip")));
                }
                dsValue = addressInputValue;
            }
            // The id is set here because values read from the record do not carry this control's
            // id.
            if (dsValue != null) {
                dsValue.setControlId(control.getControlId());
            }
            value = valueResolver(dsValue, control);
        } else if (control instanceof CodeInput) {
            SValue dsValue = DataSourceUtils.getCodeValueFromDatasourceItem((CodeInput) control, dsItem);
            value = valueResolver(dsValue, control);
        } else if (control instanceof DocumentUploadInput) {
            SValue dsValue = DataSourceUtils.getDocumentValueFromDataSource((DocumentUploadInput) control, dsItem);
            value = valueResolver(dsValue, control);
        } else if (control instanceof AudioPlayer) {
            SValue dsValue = DataSourceUtils.getValueFromDSByFiledId(dsItem, ((AudioPlayer) control).getMediaFieldId());
            // Takes a clone keyed to this control instead of setting the id on the value returned
            // from the record, as other branches do.
            dsValue = (dsValue != null) ? dsValue.clone(control.getControlId()) : null;
            value = valueResolver(dsValue, control);
        } else if (control instanceof VideoPlayer) {
            VideoPlayer videoPlayer = (VideoPlayer) control;
            SValue dsValue = DataSourceUtils.getVideoValueFromDatasourceItem(videoPlayer, dsItem);

            value = valueResolver(dsValue, control);
            // The cast relies on both the record lookup and createNewSValue producing an
            // SVideoValue for a VideoPlayer.
            SVideoValue videoValue = (SVideoValue) value;
            // Without a media field id the configured URL replaces any path, and likewise for the
            // thumbnail, so static settings apply even when a record value was found.
            if (StringUtils.isEmpty(videoPlayer.getMediaFieldId())) {
                videoValue.setPath(videoPlayer.getMediaUrl());
            }
            if (StringUtils.isEmpty(videoPlayer.getThumbnailFieldId())) {
                videoValue.setThumbnail(videoPlayer.getThumbnailUrl());
            }
        } else if (control instanceof VideoInput) {
            SValue dsVideoValue = DataSourceUtils.getVideoValueFromDatasourceItem((VideoInput) control, dsItem);
            value = valueResolver(dsVideoValue, control);
        } else if (control instanceof ChartControl) {
            SValue dsValue = DataSourceUtils.getValueFromDatasourceItem(dsItem, control);
            if (dsValue != null) {
                dsValue.setControlId(control.getControlId());
            }
            value = valueResolver(dsValue, control);
        } else if (control instanceof LocationInput) {
            // Address and map-image fields are each read only when their FieldId is not marked
            // unused for this item's datasource; a missing field leaves the description or path
            // untouched.
            SLocationValue dsLocationValue = (SLocationValue) DataSourceUtils.getValueFromDatasourceItem(dsItem, control);
            if (dsLocationValue != null) {
                dsLocationValue.setControlId(control.getControlId());
                FieldId addressFieldId = ((LocationInput) control).getAddressFieldId();
                if (!addressFieldId.isDontUse(dsItem.getDataSourceId())) {
                    SValue addressValue = DataSourceUtils.getValueFromDSByFiledId(dsItem, addressFieldId.getId());
                    if (addressValue != null) {
                        dsLocationValue.setDescription(addressValue.toString());
                    }
                }
                FieldId mapImageFieldId = ((LocationInput) control).getMapImageFieldId();
                if (!mapImageFieldId.isDontUse(dsItem.getDataSourceId())) {
                    SValue mapImageValue = DataSourceUtils.getValueFromDSByFiledId(dsItem, mapImageFieldId.getId());
                    if (mapImageValue != null) {
                        dsLocationValue.setPath(mapImageValue.toString());
                    }
                }
            }
            value = valueResolver(dsLocationValue, control);
        } else if (control instanceof AbstractTableInput) {
            STableInputValue tableInputValue = null;
            try {
                // With no record no query runs, tableInputValue stays null and the fallback yields
                // an empty table.
                if (dsItem != null) {
                    AbstractTableInput tableInput = (AbstractTableInput) control;
                    List<Control> controls = tableInput.getControls();
                    SelectDataQuery query = DataSourceUtils.composeChildDataSourceSelectQuery(dsItem, tableInput.getDataSourceId());
                    DataSourceSelectResult dataSourceSelectResult = DataSourceManager.getInstance().selectSync(query);
                    tableInputValue = new STableInputValue(tableInput.getControlId());
                    for (DatasourceItem childDsItem : dataSourceSelectResult.getItems()) {
                        // Rows flagged as deleted are skipped, so they never appear in the table.
                        if (childDsItem.isSnappiiIsDeleted()) {
                            continue;
                        }
                        SFormValue formValue = new SFormValue(tableInput.getControlId());
                        for (Control childControl : controls) {
                            // Each child control is built by this same method with the same
                            // autofill flag; a null child value is left out of the row.
                            SValue childValue = createControlValue(childControl, childDsItem, isAutoFillRequested);
                            if (childValue != null) {
                                childValue.setControlId(childControl.getControlId());
                                formValue.addControlValue(childValue);
                            }
                        }
                        formValue.setDatasourceItem(childDsItem);
                        tableInputValue.add(formValue);
                    }
                    // Recalculation runs once, after every row has been added.
                    TableUtils.fullRecalculateTableRows(tableInputValue, tableInput);
                }
            } catch (Exception e) {
                Timber.e(e);
            }
            value = valueResolver(tableInputValue, control);
        } else if (control instanceof MultipleChoiceList) {
            MultipleChoiceList listControl = (MultipleChoiceList) control;
            SValue dsValue = DataSourceUtils.getValueFromDatasourceItem(dsItem, control);
            SListValue listValue = null;
            if (dsValue != null) {
                String textValue = dsValue.getTextValue();
                if (StringUtils.isNotEmpty(textValue)) {
                    // The list gets a datasource-item set whenever autofill is on or requested,
                    // not only for DATA_SOURCE lists.
                    listValue = getSListValue(listControl, listControl.isEnableAutoFill() || isAutoFillRequested);
                    Set<String> lSet;
                    if (MultipleChoiceList.SelectionType.MULTIPLE.equals((listControl).getSelectionType())) {
                        // For multi-select, "a, b,,a" splits to the ordered set {a, b}: parts are
                        // trimmed, blanks dropped and duplicates collapse.
                        Iterable<String> values = Splitter.on(',').trimResults().omitEmptyStrings().split(textValue);
                        lSet = Sets.newLinkedHashSet(values);
                    } else {
                        // For single select the whole text is one entry, so "a, b" stays one
                        // choice.
                        lSet = Sets.newLinkedHashSet();
                        lSet.add(textValue);
                    }
                    if (listControl.isEnableAutoFill() || isAutoFillRequested) {
                        // The set is non-null here, because the same condition made getSListValue
                        // create it.
                        listValue.getDataSourceItems().add(dsItem);
                    }
                    listValue.setData(lSet);
                    // Only non-empty record text produces a list value; otherwise the fallback
                    // gives the configured empty list.
                    listValue.setEmpty(false);
                }
            }
            value = valueResolver(listValue, control);
        } else if (control instanceof Label || control instanceof AdvancedLabel) {
            SValue dsValue = DataSourceUtils.getValueFromDatasourceItem(dsItem, control);
            if (dsValue != null) {
                dsValue.setControlId(control.getControlId());
            }
            // A location read for a label is shown as its toString text in a plain value.
            if (dsValue instanceof SLocationValue) {
                SLocationValue locationValue = (SLocationValue) dsValue;
                dsValue = new SValue(control.getControlId());
                dsValue.setTextValue(locationValue.toString());
            }
            value = valueResolver(dsValue, control);
        } else if (control instanceof VideoButton) {
            SValue dsValue = null;
            if (dsItem != null) {
                VideoButton videoButton = (VideoButton) control;
                // A field marked unused leaves dsValue null, so the fallback supplies the
                // configured video id.
                if(!videoButton.getFieldId().isDontUse()) {
                    dsValue = DataSourceUtils.getValueFromDSByFiledId(dsItem, videoButton.getFieldId().getId());
                    if (dsValue != null) {
                        dsValue.setControlId(control.getControlId());
                        // The stored text is replaced by what getVideoIdFromUrl returns for it.
                        dsValue.setTextValue(VideoButton.getVideoIdFromUrl(dsValue.getTextValue()));
                    }
                }
            }
            value = valueResolver(dsValue, control);
        } else if (control instanceof PDFViewerControl) {
            SWebViewValue sWebViewValue = null;
            SValue dsValue = DataSourceUtils.getValueFromDatasourceItem(dsItem, control);
            if (dsValue != null) {
                sWebViewValue = new SWebViewValue(control.getControlId());
                sWebViewValue.setPDFViewer(true);
                sWebViewValue.setUrl(dsValue.getTextValue());
            }
            value = valueResolver(sWebViewValue, control);
        } else if (control instanceof BrowserButton) {
            BrowserButton button = (BrowserButton) control;
            SValue urlValue = DataSourceUtils.getValueFromDSByFiledId(dsItem, button.getUrlFieldId());
            SValue htmlValue = DataSourceUtils.getValueFromDSByFiledId(dsItem, button.getHtmlFieldId());
            SWebViewValue sWebViewValue = null;
            // When either field is found, static URL and HTML are not used at all: e.g. an HTML
            // field with no URL field gives a value with no URL. When neither is found, the
            // fallback copies the static settings.
            if (htmlValue != null || urlValue != null) {
                sWebViewValue = new SWebViewValue(control.getControlId());
                if (htmlValue != null) {
                    sWebViewValue.setHtml(htmlValue.getTextValue());
                }
                if (urlValue != null) {
                    sWebViewValue.setUrl(urlValue.getTextValue());
                }
                sWebViewValue.setZipFileUrl(button.getZipFileUrl());
                sWebViewValue.setCodeSource(button.getCodeSource());
                sWebViewValue.setIndexPath(button.getIndexPath());
                sWebViewValue.setNewWebTab(button.isNewWebTab());
            }
            // Returns directly; same result as assigning value and falling through.
            return valueResolver(sWebViewValue, control);
        } else if (control instanceof MapButton) {
            MapButton button = (MapButton) control;
            SLocationListValue locationListValue;
            // Always yields a one-entry list, so valueResolver never falls back: the record's
            // location with an optional pin description, or else the button's configured location.
            SLocationValue locationValue = (SLocationValue) DataSourceUtils.getValueFromDSByFiledId(dsItem, button.getLocationFieldId());
            if (locationValue != null) {
                SValue pinValue = DataSourceUtils.getValueFromDSByFiledId(dsItem, button.getPinFieldId());
                if (null != pinValue) {
                    locationValue.setDescription(pinValue.getTextValue());
                }
                locationListValue = new SLocationListValue(control.getControlId());
                List<SLocationValue> locationValues = new ArrayList<>();
                locationValues.add(locationValue);
                locationListValue.setData(locationValues);
            } else {
                locationListValue = new SLocationListValue(control.getControlId());
                List<SLocationValue> locationValues = new ArrayList<>();
                locationValues.add(button.getLocation());
                locationListValue.setData(locationValues);
            }
            value = valueResolver(locationListValue, control);
        } else if (control instanceof PdfFormControl) {
            PdfFormControl pdfFormControl = (PdfFormControl) control;
            SPdfFormValue pdfValue = new SPdfFormValue();
            pdfValue.setControlId(control.getControlId());
            // The URL field is used only when it is named and a record exists; a named field with
            // no value gives a null path, not the template.
            if (StringUtils.isNotBlank(pdfFormControl.getPdfUrlFieldId()) && dsItem != null) {
                SValue pdfUrlValue = DataSourceUtils.getValueFromDSByFiledId(dsItem, pdfFormControl.getPdfUrlFieldId());
                pdfValue.setPath(pdfUrlValue != null ? pdfUrlValue.getTextValue() : null);
            } else {
                pdfValue.setPath(pdfFormControl.getPdfFormTemplate());
            }
            // The record is kept on the value even when it is null.
            pdfValue.setDataSourceItem(dsItem);
            value = pdfValue;
        } else if (control instanceof UniversalForm && UniversalForm.FrameType.FRAMED_VIEW == ((UniversalForm) control).getFrameType()) {
            UniversalForm form = (UniversalForm) control;
            SFormValue formValue = new SFormValue(control.getControlId());
            // The framed form edits a new empty item whose parent is the current record; the same
            // submission-type mapping as in createNewSValue then sets the mode.
            formValue.setDatasourceItem(DatasourceItem.createEmpty());
            formValue.getDatasourceItem().setParentItem(dsItem);
            FormAction formAction = form.getDataSourceAction();
            if (formAction != null) {
                switch (formAction.getSubmissionType()) {
                    case UPDATE:
                        formValue.setMode(2);
                        break;
                    case ADD:
                        formValue.setMode(1);
                        break;
                }
            }
            value = formValue;
        } else if (control instanceof PDFButton) {
            SPdfButtonValue pdfControlValue = new SPdfButtonValue(control.getControlId());
            // With no record, or a field marked unused, the button's static URL is used; a named
            // field with no value gives a null URL.
            if (dsItem != null && !((PDFButton) control).getFieldId().isDontUse()) {
                SValue pdfUrlValue = DataSourceUtils.getValueFromDSByFiledId(dsItem, ((PDFButton) control).getFieldId().getId());
                pdfControlValue.setPdfUrl(pdfUrlValue != null ? pdfUrlValue.getTextValue() : null);
            } else {
                pdfControlValue.setPdfUrl(((PDFButton) control).getUrl());
            }
            pdfControlValue.setPath(control.getImageUrl());
            pdfControlValue.setTextValue(control.getTitle());
            // The first image URL doubles as path and not-loaded image; the second is used once
            // loaded.
            pdfControlValue.setNotLoadedImageUrl(control.getImageUrl());
            pdfControlValue.setLoadedImageUrl(((PDFButton) control).getImageUrl2());
            value = pdfControlValue;
        } else if (control instanceof ScannerDetailControl) {
            SScannerDetailValue sScannerDetailValue = new SScannerDetailValue();
            sScannerDetailValue.setControlId(control.getControlId());
            ScannerDetailControl scannerDetailControl = (ScannerDetailControl) control;
            sScannerDetailValue.setContent(scannerDetailControl.getQrCodeContent());
            sScannerDetailValue.setUseFrontCamera(scannerDetailControl.isUseFrontCamera());
            sScannerDetailValue.setNotShowActions(false);
            value = sScannerDetailValue;
        } else if (control instanceof MultiTabControl && ControlType.FRAME.equals(control.getControlType())) {
            SFormValue formValue = new SFormValue(control.getControlId());
            formValue.setDatasourceItem(DatasourceItem.createEmpty());
            formValue.getDatasourceItem().setParentItem(dsItem);
            value = formValue;
        } else {
            // Any other control ignores the record and gets its configured starting value.
            value = valueResolver(null, control);
        }
        return value;
    }

    /**
     * The item set is created only when the list draws from a datasource or the caller asks for
     * it; otherwise it stays as createEmpty left it.
     */
    private static SListValue getSListValue(MultipleChoiceList listControl, boolean addDSItems) {
        SListValue sListValue = SListValue.createEmpty();
        sListValue.setControlId(listControl.getControlId());
        if (MultipleChoiceList.ChoiceListSource.DATA_SOURCE.equals(listControl.getChoiceListSource())
                || addDSItems) {
            sListValue.setDataSourceItems(new LinkedHashSet<DatasourceItem>());
        }
        return sListValue;
    }

    /**
     * Starts false, and any missing piece (config, purchase config or purchase info) keeps the
     * button disabled.
     */
    private static boolean isEnabledSubscriptionButton(SubscriptionButton button) {
        boolean enabled = false;
        Config config = SnappiiApplication.getConfig();
        if (config != null) {
            PurchaseConfig purchaseConfig = config.getPurchaseConfig();
            if (purchaseConfig != null) {
                PurchasesInfo purchasesInfo = SnappiiApplication.getInstance().getPurchasesInfo();
                if (purchasesInfo != null) {
                    String productId = button.getProductId();
                    // Product ids absent from the purchase config always leave the button
                    // disabled.
                    if (PurchaseHelper.containsInPurchaseConfig(purchaseConfig, productId)) {
                        Purchase purchase = purchasesInfo.getPurchase(productId);
                        if (purchase == null) {
                            // With no purchase record, SKU details are needed to decide; without
                            // them the button stays disabled.
                            SkuDetails skuDetails = purchasesInfo.getSkuDetails(productId);
                            if(skuDetails != null) {
                                // the button stays disabled once the product is already owned
                                boolean purchased = "subs".equals(skuDetails.getType())
                                        ? PurchaseHelper.isSubscriptionPurchased()
                                        : PurchaseHelper.isAdRemovePurchased();
                                enabled = !purchased;
                            }
                        } else {
                            // With a purchase record, the button is enabled only when its purchase
                            // state is nonzero.
                            enabled = purchase.getPurchaseState() != 0;
                        }
                    }
                }
            }
        }
        return enabled;
    }
}

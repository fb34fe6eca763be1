/*
 * Turns a click on a configured control's view into an Executor that carries out that control's
 * action. Callers first fill the shared context through the chained setters: buttons, form value,
 * requestor, parent view and key. They then call getListener. It drops clicks that come too fast,
 * reports the click to activity tracking and analytics, and looks the control up in the app
 * config. It then walks an ordered chain of type checks to build the matching executor. Many
 * branches read values from the form value's datasource item, which override the control's static
 * settings. Earlier checks win when a control matches several of them.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.UserActivitySender;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.controls.AddToCartButton;
import com.solrafen.snappii.config.controls.AddToContactsButton;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CallButton;
import com.solrafen.snappii.config.controls.ClearButton;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.EmailButton;
import com.solrafen.snappii.config.controls.EmailPhotoButton;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.ForgotPasswordButton;
import com.solrafen.snappii.config.controls.GetDirectionsButton;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.LoginButton;
import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.NavigationButton;
import com.solrafen.snappii.config.controls.PDFButton;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.PostFacebookButton;
import com.solrafen.snappii.config.controls.PostTwitterButton;
import com.solrafen.snappii.config.controls.QRCodeButton;
import com.solrafen.snappii.config.controls.ReminderButton;
import com.solrafen.snappii.config.controls.RemoveAccountButton;
import com.solrafen.snappii.config.controls.ResetButton;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.SelectContactButton;
import com.solrafen.snappii.config.controls.SendSMSButton;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.SignupButton;
import com.solrafen.snappii.config.controls.StopTrackingButton;
import com.solrafen.snappii.config.controls.SubmitButton;
import com.solrafen.snappii.config.controls.SubscriptionButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.relationship.Relationship;
import com.solrafen.snappii.interfaces.InvalidateListener;
import com.solrafen.snappii.interfaces.SViewListener;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.logger.Analytics;
import com.solrafen.snappii.logger.ContentViewEvent;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.TabBottomAppActivity;
import com.solrafen.snappii.ui.view.SAddToFavoritesButtonView;
import com.solrafen.snappii.ui.view.SAudioInputView;
import com.solrafen.snappii.ui.view.SCanBeCleared;
import com.solrafen.snappii.ui.view.SDocumentInputView;
import com.solrafen.snappii.ui.view.SImageInputView;
import com.solrafen.snappii.ui.view.SLocationInputView;
import com.solrafen.snappii.ui.view.SOfflineButtonProgressView;
import com.solrafen.snappii.ui.view.STableInputView;
import com.solrafen.snappii.ui.view.STrackingButtonViewContract;
import com.solrafen.snappii.ui.view.SVideoInputView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.ui.view.SViewProgressWrapper;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.LogUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.security.InvalidParameterException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Holds the click context of one screen or list row; the same instance also keeps the last click
 * time used for throttling.
 */
public class SButtonActionFactory {
    private View parentView;
    private SFormValue formValue;
    private NewSnappiiRequestor requestor;
    private String key;
    private List<Control> buttons;

    /**
     * Time of the last accepted click in milliseconds since the epoch, handed to
     * Utils.canPreformSecondClick to reject rapid repeats; it is zero until a click is accepted.
     */
    private long mLastClickTime = 0;

    public SButtonActionFactory() {

    }


    /**
     * Returns null when the click is throttled, so callers must handle that. Otherwise the result
     * depends on the fields set beforehand. Several branches read formValue without a null check,
     * so it must be set before clicking those controls. The Share button also requires that
     * buttons be set.
     */
    public Executor getListener(SView view) {
        // A rejected click leaves mLastClickTime unchanged, so the throttle window is measured
        // from the last accepted click.
        if (!Utils.canPreformSecondClick(mLastClickTime)) {
            return null;
        }
        // The timestamp is stored before any executor is built, so a quick second click is refused
        // even if building this one throws.
        mLastClickTime = System.currentTimeMillis();

        UserActivitySender.sendActivity("ClickedTabNative", view.getControlId());

        // The view supplies only its control id; the full control definition comes from the
        // application-wide config.
        Control control = SnappiiApplication.getConfig().getControlById(view.getControlId());
        String simpleName = control.getClass().getSimpleName();
        // The content type is the control's class simple name, so a SubmitButton click is logged
        // as "SubmitButton".
        Analytics.logEvent(new ContentViewEvent().putContentType(simpleName));

        Timber.i("Action on control: %s", LogUtils.makeLogInfoForControl(control));
        // SView implementations are cast to View here. Later branches cast this context further,
        // to Activity or TabBottomAppActivity.
        Context context = ((View) view).getContext();

        // A control may wrap another one; some checks below also look at the wrapped control
        Control wrappedControl = control.getWrappedControl();

        // This check runs before every type check, so a control that needs a subscription gets the
        // subscription prompt instead of its own action.
        boolean hasSubscription = Utils.needSubscription(control);
        Executor executor;
        if (hasSubscription) {
            executor = new NeedSubscriptionListener(control.getControlId());
        } else if (control instanceof ShareButton) {
            // Sharing needs the sibling controls. Without a prior setButtons call the click fails
            // with InvalidParameterException.
            if (buttons == null) {
                throw new InvalidParameterException();
            }
            executor = new ShareSubmit((ShareButton) control, view, formValue, buttons, parentView);
        } else if (control instanceof SelectContactButton) {
            executor = new SelectContactListener(context, control.getControlId());
        } else if (control instanceof AddToContactsButton) {
            final AddToContactsButton addToContactsButton = (AddToContactsButton) control;
            // With a datasource item, each contact field is read from the item by the field id
            // configured on the button; otherwise the button's static values are used.
            if (formValue.getDatasourceItem() != null) {
                SValue addressValue;
                SValue nameValue;
                SValue phoneValue;
                SValue emailValue;
                SValue companyValue;
                nameValue = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), addToContactsButton.getNameFieldId());
                addressValue = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), addToContactsButton.getAddressFieldId());
                phoneValue = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), addToContactsButton.getPhoneFieldId());
                emailValue = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), addToContactsButton.getEmailFieldId());
                companyValue = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), addToContactsButton.getCompanyFieldId());

                // A missing field value becomes an empty string. A row with only a name and phone
                // therefore yields empty address, email and company.
                String name = "";
                if (nameValue != null) {
                    name = nameValue.getTextValue();
                }

                String address = "";
                if (addressValue != null) {
                    address = addressValue.getTextValue();
                }

                String phone = "";
                if (phoneValue != null) {
                    phone = phoneValue.getTextValue();
                }

                String email = "";
                if (emailValue != null) {
                    email = emailValue.getTextValue();
                }

                String company = "";
                if(companyValue != null){
                    company = companyValue.getTextValue();
                }

                executor = new AddToContactListener(context, name, address, phone, email, company);
            } else {
                executor= new AddToContactListener(context,
                        addToContactsButton.getName(),
                        addToContactsButton.getAddress(),
                        addToContactsButton.getPhone(),
                        addToContactsButton.getEmail(),
                        addToContactsButton.getCompany());
            }
        } else if (control instanceof PostTwitterButton) {
            executor = new PostTwitterListener(context, (PostTwitterButton) control, formValue);
        }else if (control instanceof EmailButton) {

            EmailButton emailButton = (EmailButton) control;
            String emailText = emailButton.getEmailText();
            String mailAddress = emailButton.getEmailAddress();

            String emailFieldId = emailButton.getEmailFieldId();

            // The static address and text are overridden only when an item exists, the field id is
            // not blank and the item holds a value under that id.
            DatasourceItem item = formValue.getDatasourceItem();
            if (item != null) {
                if(StringUtils.isNotBlank(emailFieldId)) {
                    SValue mailValue = item.getValues().get(emailFieldId);
                    if (mailValue != null) {
                        mailAddress = mailValue.getTextValue();
                    }
                }
                String emailTextFieldId = emailButton.getEmailTextFieldId();
                if(StringUtils.isNotBlank(emailTextFieldId)) {
                    SValue textValue = item.getValues().get(emailTextFieldId);
                    if (textValue != null) {
                        emailText = textValue.getTextValue();
                    }
                }
            }
            executor = new SendEmailListener(context, emailText, mailAddress);
        } else if (control instanceof PostFacebookButton) {
            PostFacebookButton fb = (PostFacebookButton) control;
            executor = new PostFacebookListener(context, fb, formValue);
        } else if (control instanceof EmailPhotoButton) {
            ChooseActionListener listener = new ChooseActionListener(context);
            listener.add(new TakePhotoListener(context, control));
            listener.add(new ChooseFromLibraryListener(context, control));
            executor = listener;
        } else if (control instanceof PDFButton) {
            PDFButton pdfButton = (PDFButton) control;
            // With no item, or when the field is marked as not used, the configured URL is opened.
            // Otherwise the URL comes from the item field, and a missing value passes null.
            if(formValue.getDatasourceItem() == null || pdfButton.getFieldId().isDontUse()) {
                // Empty datasource or "don't use" case
                executor = new PDFRunListener(context, pdfButton.getUrl(), view);
            } else {
                SValue value = DataSourceUtils.getValueFromDSByFiledId(formValue.getDatasourceItem(), pdfButton.getFieldId().getId());
                String url = value != null ? value.getTextValue() : null;
                executor = new PDFRunListener(context, url, view);
            }
        } else if (control instanceof LoginButton) {
            // The context must be an Activity for this cast to succeed.
            executor = new LoginClickListener((Activity) context, (LoginButton) control,parentView);
        } else if (control instanceof SignupButton) {
            executor = new SignupClickListener((Activity) context);
        } else if (control instanceof LogoutButton) {
            executor = new LogoutClickListener((LogoutButton) control, context);
        } else if (control instanceof RemoveAccountButton) {
            // Account removal requires the hosting activity to be a TabBottomAppActivity and uses
            // the requestor given through setRequestor.
            executor = new RemoveAccountButtonListener((TabBottomAppActivity) context, requestor);
        } else if (control instanceof SubmitButton) {
            executor = new SubmitButtonListener((SubmitButton) control, parentView);
        } else if (control instanceof ResetButton) {
            executor = new ResetButtonListener(parentView);
        } else if (control instanceof ClearButton) {
            executor = new ClearButtonListener(parentView);
        } else if (control instanceof TrackingButton) {
            executor = new TrackingButtonListener(context, parentView, (STrackingButtonViewContract) view, (TrackingButton) control);
        } else if (control instanceof StopTrackingButton) {
            executor = new StopTrackingButtonListener((StopTrackingButton) control, context, parentView);
        } else if (control instanceof ForgotPasswordButton) {
            executor = new ForgotPasswordListener(view, formValue, requestor);
        } else if (control instanceof CallButton) {
            // This branch returns directly rather than through executor. A non-blank phone field
            // id with an item reads the number from the item; if that value is absent, the text
            // "Error" is passed as the number.
            DatasourceItem item = formValue.getDatasourceItem();
            if (item != null && StringUtils.isNotBlank(((CallButton) control).getPhoneFieldId())) {
                SValue value = DataSourceUtils.getValueFromDSByFiledId(item, ((CallButton) control).getPhoneFieldId());
                String phone = "Error";
                if (value != null) {
                    phone = value.getTextValue();
                }
                return new CallButtonClick(context, phone);
            } else {
                return new CallButtonClick(context, ((CallButton) control).getPhoneNumber());
            }
        } else if (control instanceof SendSMSButton) {
            SendSMSButton sendSMSButton = (SendSMSButton) control;

            String phone = sendSMSButton.getPhoneNumber();
            String msg = sendSMSButton.getMessageText();

            String msgFieldId = sendSMSButton.getMessageTextFieldId();
            String phoneFieldId = sendSMSButton.getPhoneFieldId();

            DatasourceItem item = formValue.getDatasourceItem();
            if (item != null) {
                // An empty field id or the "_dontuse_" marker keeps the static value, as does an
                // item with no entry for the id.
                if (StringUtils.isNotEmpty(phoneFieldId) && !"_dontuse_".equals(phoneFieldId)) {
                    if (item.getValues().containsKey(phoneFieldId)) {
                        SValue phoneValue = item.getValues().get(phoneFieldId);
                        phone = phoneValue.getTextValue();
                    }
                }
                if (StringUtils.isNotEmpty(msgFieldId) && !"_dontuse_".equals(msgFieldId)) {
                    if (item.getValues().containsKey(msgFieldId)) {
                        SValue messageValue = item.getValues().get(msgFieldId);
                        msg = messageValue.getTextValue();
                    }
                }
            }

            executor = new SendSMSListener(context, phone, msg);

        } else if (control instanceof QRCodeButton) {
            QRCodeButton b = (QRCodeButton) control;
            executor = new QrCodeButtonListener(context, b);
        } else if (control instanceof UniversalForm && ((UniversalForm)control).isUseInvisibleFormMode()) {
            UniversalForm form = (UniversalForm) control;

            // The shared formValue is stamped with the key, and with the list's control id inside
            // an advanced list, before the listener receives it.
            formValue.setKey(key);
            if(parentView instanceof SAdvancedListView) {
                formValue.setParentControlId(((SAdvancedListView) parentView).getControlId());
            }

            // The clicked view must implement SViewProgressWrapper.
            final InvisibleSubmitListener invisibleSubmitListener = new InvisibleSubmitListener(
                    context,
                    form,
                    formValue,
                    getKey(),
                    (SViewProgressWrapper) view
            );
            executor = invisibleSubmitListener;

            // The parent view is notified through the invalidate listener only if it implements
            // InvalidateListener.
            if(parentView instanceof InvalidateListener) {
                invisibleSubmitListener.setInvalidateListener((InvalidateListener) parentView);
            }
        } else if (control instanceof CalculateButton) {
            executor = new CalculateButtonListener((CalculateButton) control, parentView, buttons, formValue);
        } else if (control instanceof GetDirectionsButton) {
            executor = new GetDirectionsButtonListener(context, formValue, (GetDirectionsButton) control);
        } else if (control instanceof SubscriptionButton) {
            executor = new SubscriptionButtonClick(((SubscriptionButton) control), context);
        } else if (control instanceof NavigationButton) {
            // The form view is passed only when the parent is a FormView; otherwise the navigation
            // click receives null.
            FormView formView = null;
            if(parentView instanceof FormView) {
                formView = (FormView) parentView;
            }
            executor = new SNavigationButtonClick(context, (NavigationButton) control, formView);
        } else if (control instanceof AddToFavoritesButton && view instanceof SAddToFavoritesButtonView) {
            executor = new SAddToFavoritesClick(context, (SAddToFavoritesButtonView)view, parentView, control,
                    formValue);
        } else if (PdfFormControl.isPdfFormControl(control)) {
            executor = new SPdfButtonFormClick(context, control, formValue);
        } else if (BrowserButton.isBrowserControl(control) && BrowserButton.getBrowserControl(control).isFileDownload()) {
            executor = new SBrowserDownloadFileListener(context, control, formValue);
        }  else if (control instanceof SelectButton) {
            executor = new SelectButtonClick(context, control, parentView, buttons, formValue);
        } else if (control instanceof FileUploadInput) {
            executor = new DataUploadButtonListener(context, view, control, formValue);
        } else if (control instanceof TableInput) {
            executor = new TableInputAddClick(context, (STableInputView) view, ((TableInput) control), formValue);
        } else if (control instanceof PhotoInput) {
            // Builds a choice list holding only the options the photo input allows. A Clear option
            // is added only when the view already holds a non-empty value. For example, with
            // take-photo and memos allowed and a photo already set, three options are offered.
            PhotoInput photo = (PhotoInput) control;
            ChooseActionListener listener = new ChooseActionListener(context);
            if (photo.isAllowTakePhoto()) {
                listener.add(new TakePhotoListener(context, photo));
            }
            if (photo.isAllowChooseFromLibrary()) {
                listener.add(new ChooseFromLibraryListener(context,  photo));
            }
            if (photo.isAllowMemos()) {
                DrawListener draw = new DrawListener(context, photo, (SImageInputView) view);
                // Drawing is transparent when a PDF frame is configured.
                draw.setTransparent(photo.getPdfFrame() != null);
                listener.add(draw);
            }
            SValue value = view.getValue();
            if(value != null && !value.isEmpty()) {
                listener.add(new ClearListener((SCanBeCleared) view));
            }
            executor = listener;
        } else if (control instanceof DrawingInput) {
            // A drawing input offers a single draw action that keeps the aspect ratio, plus Clear
            // when the view already has a value.
            DrawListener listener = new DrawListener(context, control, (SImageInputView) view);
            listener.setKeepAspectRatio(true);
            listener.setTransparent(((DrawingInput) control).getPdfFrame() != null);
            CompositeListener compositeListener = new ChooseActionListener(context).add(listener);
            executor = compositeListener;
            if(view.getValue() != null && !view.getValue().isEmpty()) {
                compositeListener.add(new ClearListener((SCanBeCleared) view));
            }
        } else if (control instanceof AudioInput) {
            AudioInput input = (AudioInput) control;
            executor = new AudioInputClickListener(context, input, (SAudioInputView) view);
        } else if (control instanceof DocumentUploadInput) {
            DocumentUploadInput input = (DocumentUploadInput) control;
            // PDF documents get their own listener; every other document type uses the generic
            // one.
            if(input.getDocumentType() == DocumentUploadInput.DocumentType.PDF) {
                executor = new PdfDocumentInputClickListener(context, input, (SDocumentInputView) view);
            } else {
                executor = new AnyDocumentInputClickListener(context, input, (SDocumentInputView) view);
            }
        } else if (control instanceof LocationInput) {
            LocationInput input = (LocationInput) control;
            executor = new LocationInputClickListener(context, input, (SLocationInputView) view);
        } else if (control instanceof CodeInput) {
            CodeInput input = (CodeInput) control;
            executor = new CodeInputClickListener(context, input);
        } else if (control instanceof VideoInput) {
            executor = new VideoInputClickListener(context, (VideoInput) control, (SVideoInputView) view);
        } else if (control instanceof ReminderButton || wrappedControl instanceof ReminderButton) {
            executor = new RemindersClickListener(context, control, formValue);
        } else if (control instanceof DataPreloadButton) {
            // Handle Data Preload button click
            DataPreloadButton button = (DataPreloadButton) control;
            // Buttons with offline mode need an SOfflineButtonProgressView to toggle; the others
            // use the plain preload listener.
            if (button.hasOfflineMode()) {
                executor = new DataPreloadSwitchableClickListener(context, button, (SOfflineButtonProgressView) view);
            } else {
                executor = new DataPreloadClickListener(context, button, view);
            }
        } else if ((control instanceof ServerFilteredControl) || (wrappedControl != null && wrappedControl instanceof ServerFilteredControl)) {
            ServerFilteredControl filteredControl;
            if (control instanceof ServerFilteredControl) {
                filteredControl = (ServerFilteredControl) control;
            } else {
                filteredControl = (ServerFilteredControl) wrappedControl;
            }

            // Multiple choice lists open without the filter readiness check; every other filtered
            // control needs its filter to be ready for the current key.
            if(filteredControl instanceof MultipleChoiceList) {
                executor = new MultichoiceClickListener(((MultipleChoiceList) filteredControl).getControlId(), buttons, parentView, view, formValue);
            } else if (filteredControl.isFilterReady(key)) {
                // The table selection test uses the outer control, while the payment test uses the
                // filtered control, which may be the wrapped one.
                if (TableSelectionControl.isTableSelectionControl(control)) {
                    SViewListener stSView = null;
                    if (parentView instanceof SViewListener) {
                        stSView = (SViewListener) parentView;
                    }
                    executor = new TableSelectionClick(control.getControlId(), formValue);
                } else if (filteredControl instanceof PaymentControl) {
                    executor = new SPaymentFormButtonClick(context, control, formValue, getKey());
                } else {
                    executor = new SFormButtonClick(control, formValue, getKey(), parentView);
                }
            } else {
                // The localized string is used when present; the English text is the fallback.
                String message = Utils.getLocalString("emptyRequieredSearchFilter", "Not enough information. Please, make sure all the necessary fields are filled out to be able to apply a search filter.");
                executor = new AlertExecutor(context, message);
            }
        } else if (control instanceof AddToCartButton) {
            executor = new SAddToCartClickListener(context, (AddToCartButton) control, formValue.getDatasourceItem());
        } else {


            // Any control not matched above gets a generic form click. Inside an advanced list,
            // the form value may first have its item replaced by a child item.
            if (formValue != null) {
                // For list-advanced buttons we need to create child item with parent item as parentDatasourceItem
                SFormValue value;
                if(parentView instanceof SAdvancedListView) {
                    value = prepareFormValueForAdvancedListButton(control, formValue);
                } else {
                    value = formValue;
                }
                executor = new SFormButtonClick(control, value, getKey());
            } else {
                executor = new SFormButtonClick(control, null, getKey());
            }

        }

        return executor;
    }

    /**
     * Mutates and returns the same formValue. When the button is a UniversalForm whose datasource
     * action targets a datasource different from the parent item's, the item becomes an empty
     * child of the parent item in the target datasource. For example, a parent item from
     * datasource 5 with target 7 yields an empty child in 7, while target 5 leaves it unchanged.
     * The form value's item must be non-null in that case.
     */
    private SFormValue prepareFormValueForAdvancedListButton(Control control, SFormValue formValue) {
        Config config = SnappiiApplication.getConfig();
        String controlId = control.getControlId();
        Control button = SnappiiApplication.getConfig().getControlById(controlId);
        if(button instanceof UniversalForm) {
            UniversalForm form = (UniversalForm) button;
            FormAction dataSourceAction = form.getDataSourceAction();
            if(dataSourceAction != null) {
                DataSource dataSource = config.getDataSourceById(dataSourceAction.getDataSourceId());
                // The loop and the fallback after it set the same empty child, so the result does
                // not depend on whether a matching relationship is found.
                if(dataSource != null && dataSource.getId() != formValue.getDatasourceItem().getDataSourceId()) {
                    boolean found = false;
                    // Target ds of the button action is different from the parent ds
                    for (Relationship relationship : dataSource.getRelationships()) {
                        if(relationship.getChildDataSourceId() == dataSource.getId() &&
                                relationship.getParentDataSourceId() == formValue.getDatasourceItem().getDataSourceId()) {
                            formValue.setDatasourceItem(DatasourceItem.createEmptyChild(formValue.getDatasourceItem(), dataSource.getId()));
                            found = true;
                            break;
                        }
                    }
                    if(!found) {
                        formValue.setDatasourceItem(DatasourceItem.createEmptyChild(formValue.getDatasourceItem(), dataSource.getId()));
                    }
                }
            }
        }
        return formValue;
    }

    /**
     * Each setter stores one piece of click context and returns this, so calls chain before
     * getListener.
     */
    public SButtonActionFactory setButtons(List<Control> buttons) {
        this.buttons = buttons;
        return this;
    }

    public SButtonActionFactory setFormValue(SFormValue formValue) {
        this.formValue = formValue;
        return this;
    }

    public SButtonActionFactory setRequestor(NewSnappiiRequestor requestor) {
        this.requestor = requestor;
        return this;
    }

    public SButtonActionFactory setParentView(View parentView) {
        this.parentView = parentView;
        return this;
    }

    /**
     * The key is checked for filter readiness and passed to invisible form, form button and
     * payment clicks.
     */
    public SButtonActionFactory setKey(String key) {
        this.key = key;
        return this;
    }

    public String getKey() {
        return key;
    }

    /**
     * Shows a message dialog whose localized OK button only dismisses it; used when a search
     * filter is not ready.
     */
    private static class AlertExecutor implements Executor {
        private final Context context;
        String text;

        public AlertExecutor(Context context, String text) {
            this.context = context;
            this.text = text;
        }


        @Override
        public void execute() {
            new AlertDialog.Builder(context)
                    .setMessage(text)
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }
}

/*
 * Builds the on-screen view for a configuration control. It tests the control's runtime type in a
 * fixed order, and the first matching branch builds the view, which is then tagged with the
 * control id before it is returned. List, gallery and calendar controls take a second path. That
 * path picks a list view, an item edit view and a detail view, calls the view's init with them,
 * and then creates a presenter that receives the view. Controls recognised as favorites get
 * favorites variants of the data provider, loader, item edit view, detail view and presenter. The
 * factory keeps the context weakly and passes its one requestor to the views and presenters that
 * take one, while theme and scale are read from the application-wide config.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.view.View;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AbstractListInput;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedGalleryControl;
import com.solrafen.snappii.config.controls.AdvancedLabel;
import com.solrafen.snappii.config.controls.AdvancedList;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.AudioPlayer;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CalendarButton;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.ChartControl;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.CommunityControl;
import com.solrafen.snappii.config.controls.CommunityQuestionControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.CountInput;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.DrawingButton;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.EmailPhotoButton;
import com.solrafen.snappii.config.controls.FavoritesControl;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.FormReportList;
import com.solrafen.snappii.config.controls.Image;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.LoginButton;
import com.solrafen.snappii.config.controls.LoginControl;
import com.solrafen.snappii.config.controls.LogoutButton;
import com.solrafen.snappii.config.controls.MapButton;
import com.solrafen.snappii.config.controls.MapNearbyControl;
import com.solrafen.snappii.config.controls.MoreTabControl;
import com.solrafen.snappii.config.controls.MultiTabControl;
import com.solrafen.snappii.config.controls.MultilineEntryInput;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.MultiplePhotoInput;
import com.solrafen.snappii.config.controls.NearbyBusinessListControl;
import com.solrafen.snappii.config.controls.NearbyButton;
import com.solrafen.snappii.config.controls.NearbyItemControl;
import com.solrafen.snappii.config.controls.NearbyNoCategoriesButton;
import com.solrafen.snappii.config.controls.NotificationItemControl;
import com.solrafen.snappii.config.controls.NotificationsControl;
import com.solrafen.snappii.config.controls.PDFButton;
import com.solrafen.snappii.config.controls.PDFViewerControl;
import com.solrafen.snappii.config.controls.PaymentControl;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PhotoInput;
import com.solrafen.snappii.config.controls.QRScannerButton;
import com.solrafen.snappii.config.controls.RSSReaderButton;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.ReminderButton;
import com.solrafen.snappii.config.controls.RemoveAccountButton;
import com.solrafen.snappii.config.controls.ReviewListControl;
import com.solrafen.snappii.config.controls.ScannerDetailControl;
import com.solrafen.snappii.config.controls.SearchButton;
import com.solrafen.snappii.config.controls.SectionBreaker;
import com.solrafen.snappii.config.controls.SelectContactButton;
import com.solrafen.snappii.config.controls.ShoppingCart;
import com.solrafen.snappii.config.controls.SignupButton;
import com.solrafen.snappii.config.controls.StopTrackingButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.VideoButton;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.config.controls.dynamic.AdvancedAddressList;
import com.solrafen.snappii.config.controls.dynamic.AdvancedCardList;
import com.solrafen.snappii.config.controls.dynamic.RSSItemControl;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.mvpPresenters.AdvancedLabelPresenter;
import com.solrafen.snappii.ui.mvpPresenters.SimpleLabelPresenter;
import com.solrafen.snappii.ui.mvpPresenters.StartStopTrackingPresenter;
import com.solrafen.snappii.ui.mvpPresenters.StopTrackingPresenter;
import com.solrafen.snappii.ui.view.MultiTab.MultiTabView;
import com.solrafen.snappii.ui.view.MultilineEntry.MultilineEntryView;
import com.solrafen.snappii.ui.view.MultiplePhotoInput.MultiplePhotoPresenter;
import com.solrafen.snappii.ui.view.MultiplePhotoInput.SMultiplePhotoView;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.advanced.list.FavoritesDataProvider;
import com.solrafen.snappii.ui.view.advanced.list.presenter.AddressListPresenter;
import com.solrafen.snappii.ui.view.advanced.list.presenter.AdvancedListPresenter;
import com.solrafen.snappii.ui.view.advanced.list.presenter.AdvancedListPresenterImpl;
import com.solrafen.snappii.ui.view.advanced.list.presenter.CalendarDataPager;
import com.solrafen.snappii.ui.view.advanced.list.presenter.CalendarPresenter;
import com.solrafen.snappii.ui.view.advanced.list.presenter.CardListPresenter;
import com.solrafen.snappii.ui.view.advanced.list.presenter.DataSourceDataPager;
import com.solrafen.snappii.ui.view.advanced.list.presenter.DataSourceDataProvider;
import com.solrafen.snappii.ui.view.advanced.list.presenter.DataSourceInteractor;
import com.solrafen.snappii.ui.view.advanced.list.presenter.DataSourceLoader;
import com.solrafen.snappii.ui.view.advanced.list.presenter.FavoritesLoader;
import com.solrafen.snappii.ui.view.advanced.list.presenter.FavoritesPresenterWrapper;
import com.solrafen.snappii.ui.view.advanced.list.presenter.FormReportListInteractorImpl;
import com.solrafen.snappii.ui.view.advanced.list.presenter.FormReportListPresenter;
import com.solrafen.snappii.ui.view.advanced.list.presenter.GallerySplitScreenPresenter;
import com.solrafen.snappii.ui.view.advanced.list.presenter.ShoppingCartPresenter;
import com.solrafen.snappii.ui.view.advanced.list.presenter.TableSelectionPresenterImpl;
import com.solrafen.snappii.ui.view.advanced.list.view.AdvancedControlView;
import com.solrafen.snappii.ui.view.advanced.list.view.DefaultItemEditView;
import com.solrafen.snappii.ui.view.advanced.list.view.DetailView;
import com.solrafen.snappii.ui.view.advanced.list.view.EmptyItemEditView;
import com.solrafen.snappii.ui.view.advanced.list.view.FavoritesDetailView;
import com.solrafen.snappii.ui.view.advanced.list.view.FavoritesItemEditView;
import com.solrafen.snappii.ui.view.advanced.list.view.FullscreenDetailView;
import com.solrafen.snappii.ui.view.advanced.list.view.ItemEditView;
import com.solrafen.snappii.ui.view.advanced.list.view.NoDetailView;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedCardListView;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedGalleryGrid;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedGallerySplitScreen;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedHorizontalGallery;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.ui.view.advanced.list.view.SBaseListView;
import com.solrafen.snappii.ui.view.advanced.list.view.SFormReportListView;
import com.solrafen.snappii.ui.view.advanced.list.view.SShoppingCartView;
import com.solrafen.snappii.ui.view.advanced.list.view.STableSelectionView;
import com.solrafen.snappii.ui.view.advanced.list.view.SplitScreenDetailView;
import com.solrafen.snappii.ui.view.advanced.map.AdvancedMapView;
import com.solrafen.snappii.ui.view.advanced.map.FavoritesMapView;
import com.solrafen.snappii.ui.view.advanced.map.GeotrackingMapView;
import com.solrafen.snappii.ui.view.calendar.SCalendarView;
import com.solrafen.snappii.ui.view.chart.SChartsView;
import com.solrafen.snappii.ui.view.form.FormValueDatabaseInteractor;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.ui.view.qrscanner.SQRCodeDetailsView;
import com.solrafen.snappii.ui.view.qrscanner.SQRScannerView;
import com.solrafen.snappii.ui.view.reminder.SRemindersListView;
import com.solrafen.snappii.utils.FavoritesUtils;
import com.solrafen.snappii.values.SImageValue;

import java.lang.ref.WeakReference;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

/**
 * Factory for creating views by {@link com.solrafen.snappii.config.controls.Control Controls}
 */

public class SViewFactory {

    /**
     * Held weakly, so the factory does not by itself keep the Context reachable; each call reads
     * it again, and the result is null once the Context has been collected.
     */
    private final WeakReference<Context> contextRef;
    /**
     * Shared by every view and presenter this factory creates that takes a requestor, such as the
     * nearby, search, community and QR views, card input and all advanced list presenters.
     */
    private final NewSnappiiRequestor requestor;

    public SViewFactory(Context context, NewSnappiiRequestor requestor) {
        contextRef = new WeakReference<>(context);
        this.requestor = requestor;
    }

    /**
     * Returns a view for the control, or throws if no branch yields one. Branches are tested top
     * to bottom and the first match wins, so order decides the view for a control that fits
     * several tests. A UniversalForm with frame type FRAMED_VIEW becomes a FormView at the earlier
     * branch. One in invisible-form mode gets a progress-wrapped default button further down. Any
     * other UniversalForm reaches the final else and gets a plain default button, unless a branch
     * in between matches it first. isExternal is only passed to the simple label presenter.
     */
    public SView createView(Control control, DatasourceItem datasourceItem, boolean isExternal) throws Exception {
        SView view = null;
        // The context is read once here and shared by every branch, so all parts of one view see
        // the same value.
        Context context = contextRef.get();
        // The config is fetched up front, but only the advanced label, multi-tab and
        // multiple-photo branches use it, for theme and scale.
        Config config = SnappiiApplication.getConfig();

        if (control instanceof Image) {
            view = SImageView.createView(context, (Image) control);
        } else if (control instanceof Label) {
            Label sLabel = (Label) control;
            SSimpleLabelView sSimpleLabelView = new SSimpleLabelView(context);
            view = sSimpleLabelView;
            // The presenter is created only for its side effects on the view passed to it; no
            // reference to it is kept here.
            new SimpleLabelPresenter(sLabel, isExternal, sSimpleLabelView);
        } else if (control instanceof AdvancedLabel) {

            AdvancedLabel mControl = (AdvancedLabel) control;
            AppTheme appTheme = config.getAppTheme();
            double scale = config.getScale();

            SAdvancedLabelView sAdvancedLabelView = new SAdvancedLabelView(context);
            // The presenter is given the theme and scale through init right after construction,
            // before the view is returned to the caller.
            new AdvancedLabelPresenter(mControl, sAdvancedLabelView).init(appTheme, scale);

            view = sAdvancedLabelView;
        } else if (control instanceof AdvancedMapControl) {
            // This branch comes before the general AdvancedControl branch, so map controls go here
            // rather than into the list path. The control is cast to AdvancedControl only for the
            // favorites check.
            if (FavoritesUtils.isFavoritesControl((AdvancedControl) control)) {
                view = FavoritesMapView.createView(context, ((AdvancedMapControl) control), datasourceItem);
            } else {
                AdvancedMapControl control1 = (AdvancedMapControl) control;
                // A non-favorites map picks the geotracking view when tracking is enabled and the
                // plain advanced map otherwise.
                if (control1.isEnableTracking()) {
                    view = GeotrackingMapView.createView(context, control1, datasourceItem);
                } else {
                    view = (AdvancedMapView.createView(context, control1, datasourceItem));
                }
            }
        } else if (control instanceof AdvancedControl) {
            // Every other AdvancedControl goes through the list path. That path can return null
            // for an unknown subtype or gallery mode, and the null then leads to the exception at
            // the end.
            view = createAdvancedControlView(context, (AdvancedControl) control, datasourceItem);
        } else if (control instanceof CountInput) {
            CountInput mControl = (CountInput) control;
            // With no datasource item the counter is treated as read-only. The flag picks which
            // updater implementation the factory returns.
            boolean readOnly = datasourceItem == null;
            SCountInputView.CountUpdaterImp countUpdater  = SCountInputView.UpdaterImpFactory
                    .getCountUpdaterImp(readOnly, mControl);
            view = SCountInputView.createView(context, mControl, countUpdater);
        }
        else if (control instanceof TextInput) {
            TextInput mControl = (TextInput) control;
            // The result of createView is cast to STextInputView so that an instructions presenter
            // can be attached. Instructions are optional, and nothing is attached when they are
            // null.
            STextInputView sTextInputView = (STextInputView) STextInputView.createView(context, mControl);
            if (mControl.getInstructions() != null) {
                sTextInputView.setInstructionsPresenter(
                        new TextViewInstructionsPresenter(context, mControl.getInstructions()));
            }
            view = sTextInputView;
        }
        else if (control instanceof DSCalculatedField) {
            // DSCalculatedField is tested before CalculatedField, so a control that passes both
            // tests takes this branch.
            view = DSCalculatedFieldView.createView(context, (DSCalculatedField) control);
        }
        else if (control instanceof CalculatedField) {
            view = SCalculatedFieldView.createView(context, (CalculatedField) control);
        } else if (control instanceof MultipleChoiceList) {
            MultipleChoiceList mControl = (MultipleChoiceList) control;
            // As with text input, the cast lets an instructions presenter be attached only when
            // the control has instructions.
            SMultiChoiceView sMultiChoiceView = (SMultiChoiceView) SMultiChoiceView.createView(context, mControl);
            if (mControl.getInstructions() != null) {
                sMultiChoiceView.setInstructionsPresenter(
                        new TextViewInstructionsPresenter(context, mControl.getInstructions()));
            }
            view = sMultiChoiceView;
        } else if (control instanceof DatetimeInput) {
            view = SDateInputView.createView(context, (DatetimeInput) control);
        } else if (control instanceof BooleanInput) {
            view = SBooleanInputView.createView(context, (BooleanInput) control);
        } else if (control instanceof VideoInput) {
            view = SVideoInputView.createView(context, (VideoInput) control);
        } else if (control instanceof AudioInput) {
            view = SAudioInputView.createView(context, (AudioInput) control);
        } else if (control instanceof AudioPlayer) {
            view = SAudioPLayerView.createView(context, (AudioPlayer) control);
        } else if (control instanceof VideoPlayer) {
            view = SVideoPLayerView.createView(context, (VideoPlayer) control);
        } else if (control instanceof ChartControl) {
            view = SChartsView.createView(context, (ChartControl) control, datasourceItem);
        } else if (control instanceof RadioInput) {
            view = SRadioInputView.createView(context, (RadioInput) control);
        } else if (control instanceof NearbyButton) {
            // Every nearby-related branch passes the shared requestor, apart from the simple
            // favorites and map-location views.
            view = NearbyView.createView(context, (NearbyButton) control, requestor);
        } else if (control instanceof NearbyBusinessListControl) {
            view = NearbyBusinessListView.createView(context, (NearbyBusinessListControl) control, requestor);
        } else if (control instanceof NearbyNoCategoriesButton) {
            view = NearbyNoCategoryBusinessListView.createView(context, (NearbyNoCategoriesButton) control, requestor);
        } else if (control instanceof NearbyItemControl) {
            view = NearbyItemView.createView(context, requestor);
        } else if (control instanceof ReviewListControl) {
            view = ReviewListView.createView(context, requestor);
        } else if (control instanceof SearchButton) {
            view = SearchView.createView(context, (SearchButton) control, requestor);
        } else if (control instanceof FavoritesControl) {
            view = FavoritesView.createView(context, (FavoritesControl) control);
        } else if (control instanceof MapButton) {
            view = MapLocationView.createView(context, (MapButton) control);
        } else if (control instanceof MapNearbyControl) {
            view = MapBusinessView.createView(context, (MapNearbyControl) control, requestor);
        } else if (control instanceof PhotoInput) {
            // Photo and drawing inputs share one image input view. The control is passed uncast,
            // so the view receives it as a plain Control.
            view = SImageInputView.createView(context, control );
        } else if (control instanceof DrawingInput) {
            view = SImageInputView.createView(context, control );
        } else if (control instanceof LocationInput) {
            view = SLocationInputView.createView(context, (LocationInput) control);
        } else if (control instanceof MoreTabControl) {
            view = SMoreTabView.createView(context, (MoreTabControl) control);
        } else if (control instanceof QRScannerButton) {
            // The QR scanner and scanner detail views are built from the control id alone, not
            // from the control object.
            view = new SQRScannerView(context, control.getControlId(), requestor);
        } else if (control instanceof ScannerDetailControl) {
            view = new SQRCodeDetailsView(context, control.getControlId(), requestor);
        }  else if (control instanceof CodeInput) {
            view = SCodeInputView.createView(context, (CodeInput) control);
        } else if (control instanceof TableInput) {
            view = STableInputView.createView(context, (TableInput) control);
        } else if (control instanceof SelectContactButton) {
            SelectContactButton mControl = (SelectContactButton) control;
            view = new SSelectContactView(context, mControl);
        } else if (control instanceof EmailPhotoButton) {
            EmailPhotoButton mControl = (EmailPhotoButton) control;
            view = new EmailPhotoView(context, mControl);
        } else if (control instanceof BrowserButton) {
            BrowserButton mControl = (BrowserButton) control;
            // Browser buttons and PDF viewer controls both become the same web view, keyed only by
            // control id.
            view = new SWebView(context, mControl.getControlId());
        } else if (control instanceof PDFViewerControl) {
            view = new SWebView(context, control.getControlId());
        } else if (control instanceof VideoButton) {
            view = new SYoutubeView(context, (VideoButton) control);
        } else if (control instanceof RSSReaderButton) {
            view = new SRSSView(context, control);
        } else if (control instanceof NotificationsControl) {
            view = SNotificationView.createView(context, (NotificationsControl) control);
        } else if (control instanceof NotificationItemControl) {
            view = new SNotificationItemView(context);
        } else if (control instanceof CommunityControl) {
            view =  SCommunityView.createView(context, (CommunityControl) control, requestor);
        } else if (control instanceof CommunityQuestionControl) {
            view = SQuestionView.createView(context, (CommunityQuestionControl) control, requestor);
        } else if (control instanceof DrawingButton) {
            view = SDrawView.createView(context, control);
        } else if (control instanceof PDFButton) {
            view = new SPDFButtonView(context, (PDFButton) control);
        } else if (control instanceof AddToFavoritesButton) {
            view = SAddToFavoritesButtonView.createView(context, (AddToFavoritesButton) control, datasourceItem);
        } else if (control instanceof PdfFormControl) {
            // A direct PdfFormControl instance becomes a PDF viewer here. Other controls that
            // PdfFormControl.isPdfFormControl accepts are caught later and become a PDF form
            // button instead.
            view = new PdfViewer(context, control.getControlId());
        } else if (control instanceof PaymentControl) {
            view = new SPaymentControlView(context, (PaymentControl) control);
        } else if (control instanceof UniversalForm && ((UniversalForm) control).getFrameType() == UniversalForm.FrameType.FRAMED_VIEW) {
            // Form values are stored through an interactor built on the application context, not
            // on the context passed to the view.
            FormValueDatabaseInteractor formValueInteractor = new FormValueDatabaseInteractor(context.getApplicationContext());
            FormView sFormView = new FormView(context);
            // initView must run before the form is returned, because it binds the control and the
            // value interactor to the view.
            sFormView.initView(control, formValueInteractor);
            view = sFormView;
        } else if (control instanceof DocumentUploadInput) {
            view = SDocumentInputView.createView(context, (DocumentUploadInput) control);
        } else if (PdfFormControl.isPdfFormControl(control)) {
            view = new SPdfFormButtonView(context, control);
        } else if (control instanceof FileUploadInput) {
            view = new SDataUploadInputView(context, (FileUploadInput) control);
        } else if (control instanceof TrackingButton) {
            TrackingButton mControl = (TrackingButton) control;
            STrackingButtonViewContract trackingButtonViewContract = new STrackingButtonViewContract(context, mControl);
            // Start and stop tracking buttons share the same view contract class and differ only
            // in the presenter attached to it.
            new StartStopTrackingPresenter(context, mControl, trackingButtonViewContract);
            view = trackingButtonViewContract;
        } else if (control instanceof StopTrackingButton) {
            StopTrackingButton mControl = (StopTrackingButton) control;
            STrackingButtonViewContract trackingButtonViewContract = new STrackingButtonViewContract(context, mControl);
            new StopTrackingPresenter(context, mControl, trackingButtonViewContract);
            view = trackingButtonViewContract;
        } else if (control instanceof ReminderButton) {
            view = SRemindersListView.createView(context, control);
        } else if (control instanceof SectionBreaker) {
            view = SSectionBreakerView.createView(context, (SectionBreaker) control);
        } else if (control instanceof MultilineEntryInput) {
            MultilineEntryInput mControl = (MultilineEntryInput) control;
            MultilineEntryView multilineEntryView = MultilineEntryView.createView(context,mControl);
            if (mControl.getInstructions() != null) {
                multilineEntryView.setInstructionsPresenter(
                        new TextViewInstructionsPresenter(context, mControl.getInstructions()));
            }
            view = multilineEntryView;
        } else if (control instanceof CardInput) {
            // The control is cast to AbstractListInput for the presenter and to CardInput for the
            // view. Only the card presenter gets the requestor, while the address presenter below
            // gets none.
            CardInputPresenter presenter = new CardInputPresenter((AbstractListInput) control, requestor);
            view = SCardInputView.createView(context, ((CardInput) control), presenter);
        } else if (control instanceof AddressInput) {
            AddressInputPresenter presenter = new AddressInputPresenter((AbstractListInput) control);
            view = SAddressInputView.createView(context, ((AddressInput) control), presenter);
        } else if (control instanceof RSSItemControl) {
            view = SRSSItemView.createView(context, control);
        } else if ((control instanceof DataPreloadButton) && ((DataPreloadButton)control).hasOfflineMode()) {
            view = SOfflineButtonProgressView.createView(context, (DataPreloadButton)control);
        } else if (control instanceof MultiTabControl) {
            double scale = config.getScale();
            MultiTabView multiTabView = new MultiTabView(context);
            // init receives the scale before the view is returned, as with the advanced label.
            multiTabView.init((MultiTabControl) control, scale);
            view = multiTabView;
        } else if (control instanceof UniversalForm && ((UniversalForm)control).isUseInvisibleFormMode()) {
            // An invisible-mode form is shown as a default button wrapped with progress display,
            // not as a form view. This branch is reached only when the earlier FRAMED_VIEW test
            // did not match.
            view = new SViewProgressWrapper<>(createDefaultButton(control), control);
        } else if ((control instanceof LoginButton) || (control instanceof LoginControl)
                || (control instanceof LogoutButton) || (control instanceof RemoveAccountButton)
                || (control instanceof SignupButton)) {
            // All five account actions share one generic account button view and are told apart by
            // the control passed in.
            view = new AccountButtonView<>(context, control);
        } else if (control instanceof MultiplePhotoInput) {
            MultiplePhotoInput mControl = (MultiplePhotoInput) control;
            double scale = config.getScale();
            AppTheme appTheme = config.getAppTheme();
            SMultiplePhotoView sMultiplePhotoView = new SMultiplePhotoView(context);
            // The presenter takes the view in its constructor and is then given theme and scale
            // through init.
            new MultiplePhotoPresenter(mControl, sMultiplePhotoView).init(appTheme, scale);
            view = sMultiplePhotoView;
        } else {
            // Any control type not matched above becomes a generic custom button. That button is
            // always created, so this branch never leaves view null.
            view = createDefaultButton(control);
        }
        // A null view here comes only from a branch returning null, such as the advanced list path
        // or a createView helper.
        if (view != null) {
            ((View)view).setTag(control.getControlId());
            return view;
        }
        // The message includes the control's string form to identify which control failed.
        throw new Exception("Unsupported View : " + control);
    }

    /**
     * Picks the list view class for the control, then builds the item edit view and detail view
     * and passes them to the list view's init. Only after that is the presenter created with the
     * initialized view. AdvancedAddressList is tested before AdvancedList, so address lists get
     * the address presenter later even though both use SAdvancedListView here.
     */
    private SView createAdvancedControlView(Context context, AdvancedControl control, DatasourceItem datasourceItem) {
        final SBaseListView view;
        if (control instanceof ShoppingCart) {
            view = new SShoppingCartView(context);
        } else if (control instanceof AdvancedAddressList) {
            view = new SAdvancedListView<>(context);
        } else if (control instanceof AdvancedCardList) {
            view = new SAdvancedCardListView(context);
        } else if (control instanceof TableSelectionControl) {
            view = new STableSelectionView(context);
        }else if (control instanceof FormReportList) {
            view = new SFormReportListView(context);
        } else if (control instanceof AdvancedList) {
            view = new SAdvancedListView<>(context);
        } else if (control instanceof AdvancedGalleryControl) {
            // Gallery mode 0 gives a grid, 1 a split screen and 2 a horizontal strip. Any other
            // value leaves the view null, which is logged and returned as null. createView then
            // throws for it. The same mode numbers are switched on again in the presenter and
            // detail view builders.
            switch (((AdvancedGalleryControl) control).getGalleryMode()
                    ) {
                case 0:
                    view = new SAdvancedGalleryGrid(context);
                    break;
                case 1:
                    view = new SAdvancedGallerySplitScreen(context);
                    break;
                case 2:
                    view = new SAdvancedHorizontalGallery(context);
                    break;
                default:
                    view = null;
                    break;
            }
        } else if (control instanceof CalendarButton) {
            view = new SCalendarView(context);
        } else {
            view = null;
        }
        if (view != null) {
            // The favorites decision is made once and passed to all three builders, so the edit
            // view, detail view and presenter always agree on favorites mode.
            final boolean isFavorites = FavoritesUtils.isFavoritesControl(control);
            final ItemEditView itemEditView = createAdvancedItemEditView(context, control, isFavorites);
            final DetailView detailView = createAdvancedControlDetailView(context, control, isFavorites);
            // init runs before the presenter is constructed, so the view already holds its detail
            // and edit views when the presenter receives it.
            view.init(control, detailView, itemEditView);
            // The returned presenter is not stored here. The view is handed to the presenter's
            // constructor, and nothing else refers to the presenter in this method.
            createAdvancedControlPresenter(view, control, datasourceItem, isFavorites);
        } else {
            Timber.d("AdvancedControl is wrong");
        }

        return view;
    }

    /**
     * Shopping cart, table selection and form report list always get an empty edit view, whether
     * or not they are favorites. Other controls get the favorites edit view when in favorites mode
     * and the default one otherwise.
     */
    private ItemEditView createAdvancedItemEditView(Context context, AdvancedControl control, boolean favorites) {
        final ItemEditView itemEditView;
        if (control instanceof TableSelectionControl
                || control instanceof ShoppingCart
                || control instanceof FormReportList) {
            itemEditView = new EmptyItemEditView();
        } else {
            if (favorites) {
                itemEditView = new FavoritesItemEditView(control, context);
            } else {
                itemEditView = new DefaultItemEditView(control);
            }
        }
        return itemEditView;
    }

    /**
     * Builds the data pipeline shared by one list. One interactor feeds the pager, a provider
     * holds the items, and a loader fills the provider through the requestor and pager. The
     * presenter then receives all of these together with the view. For example, a favorites
     * calendar gets a CalendarDataPager, a FavoritesDataProvider with FavoritesLoader, and a
     * CalendarPresenter wrapped in FavoritesPresenterWrapper. A control type not listed leaves the
     * presenter null.
     */
    private AdvancedListPresenter createAdvancedControlPresenter(AdvancedControlView advancedControlView, AdvancedControl advancedControl, DatasourceItem datasourceItem, boolean isFavorites) {
        DataSourceInteractor dataSourceInteractor = new DataSourceInteractor();

        DataSourceDataPager dataSourceDataPager;
        if (advancedControl instanceof CalendarButton) {
            // Calendars get their own pager subclass. Every other control uses the plain data
            // source pager built on the same interactor.
            dataSourceDataPager = new CalendarDataPager(dataSourceInteractor);
        } else {
            dataSourceDataPager = new DataSourceDataPager(dataSourceInteractor);
        }

        DataSourceDataProvider dataSourceDataProvider;
        DataSourceLoader dataSourceLoader;
        if (isFavorites) {
            dataSourceDataProvider = new FavoritesDataProvider();
            // The provider is cast back to FavoritesDataProvider because the variable is typed as
            // its base class. The loader and the presenter must share the same provider instance.
            dataSourceLoader = new FavoritesLoader((FavoritesDataProvider) dataSourceDataProvider
                    , requestor, dataSourceDataPager);
        } else {
            dataSourceDataProvider = new DataSourceDataProvider();
            dataSourceLoader = new DataSourceLoader(dataSourceDataProvider, requestor, dataSourceDataPager);
        }

        AdvancedListPresenterImpl presenter = null;
        // The order of these tests matches createAdvancedControlView, so each control gets the
        // presenter that fits the view class chosen there.
        if (advancedControl instanceof ShoppingCart) {
            presenter = new ShoppingCartPresenter(advancedControl, datasourceItem, dataSourceDataProvider,
                    dataSourceLoader, requestor, dataSourceInteractor, advancedControlView);
        } else if (advancedControl instanceof AdvancedAddressList) {
            presenter = new AddressListPresenter(advancedControl, datasourceItem, dataSourceDataProvider,
                    dataSourceLoader, requestor, dataSourceInteractor, advancedControlView);
        } else if (advancedControl instanceof AdvancedCardList) {
            presenter = new CardListPresenter(advancedControl, datasourceItem, dataSourceDataProvider,
                    dataSourceLoader, requestor, dataSourceInteractor, advancedControlView);
        } else if (advancedControl instanceof TableSelectionControl) {
            presenter = new TableSelectionPresenterImpl(advancedControl, datasourceItem, dataSourceDataProvider,
                    dataSourceLoader, requestor, dataSourceInteractor, advancedControlView);
        } else if (advancedControl instanceof FormReportList) {
            // The form report list is the only presenter given an extra
            // FormReportListInteractorImpl on top of the shared data source interactor.
            presenter = new FormReportListPresenter(advancedControl, datasourceItem, dataSourceDataProvider,
                    dataSourceLoader, requestor, new FormReportListInteractorImpl(), dataSourceInteractor, advancedControlView);
        } else if (advancedControl instanceof AdvancedList) {
            presenter = new AdvancedListPresenterImpl(advancedControl, datasourceItem, dataSourceDataProvider,
                    dataSourceLoader, requestor, dataSourceInteractor, advancedControlView);
        } else if (advancedControl instanceof AdvancedGalleryControl) {
            AdvancedGalleryControl mAdvancedControl = (AdvancedGalleryControl) advancedControl;
            // Modes 0 and 2 share the default list presenter and only mode 1 gets the split-screen
            // presenter. Other modes leave the presenter null, matching the null view for those
            // modes.
            switch (mAdvancedControl.getGalleryMode()) {
                case 0:
                    presenter = new AdvancedListPresenterImpl(mAdvancedControl, datasourceItem, dataSourceDataProvider,
                            dataSourceLoader, requestor, dataSourceInteractor, advancedControlView);
                    break;
                case 1:
                    presenter = new GallerySplitScreenPresenter(mAdvancedControl, datasourceItem, dataSourceDataProvider,
                            dataSourceLoader, requestor, dataSourceInteractor, advancedControlView);
                    break;
                case 2:
                    presenter = new AdvancedListPresenterImpl(mAdvancedControl, datasourceItem, dataSourceDataProvider,
                            dataSourceLoader, requestor, dataSourceInteractor, advancedControlView);
                    break;
                default:
                    break;
            }
        } else if (advancedControl instanceof CalendarButton) {
             presenter = new CalendarPresenter((CalendarButton) advancedControl, datasourceItem, dataSourceDataProvider,
                     dataSourceLoader, requestor, dataSourceInteractor, advancedControlView);
        }

        // The favorites wrapper is applied only to a non-null presenter, so an unmatched control
        // still returns null and not a wrapped null.
        if (presenter != null && isFavorites) {
            return new FavoritesPresenterWrapper(presenter);
        }
        return presenter;
    }

    /**
     * Returns NoDetailView when the control has no detail view id or is a shopping cart, address
     * list, card list, table selection or form report list. Otherwise the id is resolved through
     * the config to a UniversalForm, which builds the detail view. A favorites control gets that
     * detail view wrapped in FavoritesDetailView.
     */
    private DetailView createAdvancedControlDetailView(Context context, AdvancedControl advancedControl, boolean isFavorites) {
        final DetailView detailView;
        if (StringUtils.isEmpty(advancedControl.getDetailViewControlId())
                || advancedControl instanceof ShoppingCart
                || advancedControl instanceof AdvancedAddressList
                || advancedControl instanceof AdvancedCardList
                || advancedControl instanceof TableSelectionControl
                || advancedControl instanceof FormReportList
                ) {
            detailView = new NoDetailView();
        } else {
            Config config = SnappiiApplication.getConfig();
            // The control found by the id is cast to UniversalForm, so the id must name a form. A
            // control of another type makes this cast throw.
            UniversalForm detailForm = (UniversalForm) config.getControlById(advancedControl.getDetailViewControlId());

            DetailView innerDetailView;
            // Only split-screen galleries, mode 1, build a FormView now to show beside the list.
            // Every other control passes the bare form definition to a fullscreen detail view.
            if (advancedControl instanceof AdvancedGalleryControl && 1 == ((AdvancedGalleryControl)advancedControl).getGalleryMode()) {
                innerDetailView = new SplitScreenDetailView(fromUniversalForm(context,detailForm), advancedControl.getControlId());
            } else {
                innerDetailView = new FullscreenDetailView(detailForm, advancedControl.getControlId());
            }

            if (isFavorites) {
                detailView = new FavoritesDetailView(innerDetailView);
            } else {
                detailView = innerDetailView;
            }
        }
        return detailView;
    }

    /**
     * Builds a detail FormView in the same way as the FRAMED_VIEW branch of createView, with a
     * value interactor on the application context and initView called before return.
     */
    private FormView fromUniversalForm(Context context, UniversalForm detailForm) {
        FormValueDatabaseInteractor formValueInteractor = new FormValueDatabaseInteractor(context.getApplicationContext());
        FormView detailFormView = new FormView(context);
        detailFormView.initView(detailForm, formValueInteractor);

        return detailFormView;
    }

    /**
     * Reads the context from the weak reference again rather than taking it as a parameter. A
     * button built here therefore gets whatever the reference holds at this moment.
     */
    private SCustomButtonView<SImageValue, Control> createDefaultButton(Control control) {
        //common for all other controls
        return  new SCustomButtonView<>(contextRef.get(), control);
    }
}

/*
 * Turns the app configuration JSON into an in-memory model of settings, data sources and a tree of
 * UI controls, scaled to the device window. parse reads the top-level settings first, then the
 * data sources, then registers built-in shared controls and walks the tabs, recursing through
 * jsonToTab, getButtonFromObj, parsePages and parseControls for every nested control. Controls go
 * into two registries that every later lookup shares: controlMap holds finished objects by id,
 * while dynamicControls holds factories that getControlById asks for a control when it is needed.
 * Many branches give the configured id to a full-screen target control and a fresh random id to
 * the button that opens it. A final pass rewrites navigation-button targets that were recorded
 * while the tabs were parsed.
 */
package com.solrafen.snappii.config;

import android.graphics.Color;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.snappii.config.controls.AdSettings;
import com.solrafen.snappii.config.controls.AddToCartButton;
import com.solrafen.snappii.config.controls.AddToContactsButton;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.AdvancedControlBase;
import com.solrafen.snappii.config.controls.AdvancedGalleryControl;
import com.solrafen.snappii.config.controls.AdvancedLabel;
import com.solrafen.snappii.config.controls.AdvancedListControl;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.AudioPlayer;
import com.solrafen.snappii.config.controls.AutoFillSettings;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.BrowserButton;
import com.solrafen.snappii.config.controls.CalculateButton;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CalendarButton;
import com.solrafen.snappii.config.controls.CallButton;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.ChartControl;
import com.solrafen.snappii.config.controls.ClearButton;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.CommunityControl;
import com.solrafen.snappii.config.controls.CommunityQuestionControl;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.CountInput;
import com.solrafen.snappii.config.controls.CustomButton;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DataMapping;
import com.solrafen.snappii.config.controls.DataPreloadButton;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.DrawingButton;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.EmailButton;
import com.solrafen.snappii.config.controls.EmailPhotoButton;
import com.solrafen.snappii.config.controls.FavoritesControl;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.ForgotPasswordButton;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.FormReportList;
import com.solrafen.snappii.config.controls.Formula;
import com.solrafen.snappii.config.controls.GetDirectionsButton;
import com.solrafen.snappii.config.controls.Image;
import com.solrafen.snappii.config.controls.ImageScaleType;
import com.solrafen.snappii.config.controls.Instructions;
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
import com.solrafen.snappii.config.controls.NavigationButton;
import com.solrafen.snappii.config.controls.NavigationDivider;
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
import com.solrafen.snappii.config.controls.PostFacebookButton;
import com.solrafen.snappii.config.controls.PostTwitterButton;
import com.solrafen.snappii.config.controls.QRCodeButton;
import com.solrafen.snappii.config.controls.QRScannerButton;
import com.solrafen.snappii.config.controls.RSSReaderButton;
import com.solrafen.snappii.config.controls.RadioGroup;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.RecordQuality;
import com.solrafen.snappii.config.controls.ReminderButton;
import com.solrafen.snappii.config.controls.RemoveAccountButton;
import com.solrafen.snappii.config.controls.ResetButton;
import com.solrafen.snappii.config.controls.ReviewListControl;
import com.solrafen.snappii.config.controls.ScannerDetailControl;
import com.solrafen.snappii.config.controls.SearchButton;
import com.solrafen.snappii.config.controls.SectionBreaker;
import com.solrafen.snappii.config.controls.SelectButton;
import com.solrafen.snappii.config.controls.SelectContactButton;
import com.solrafen.snappii.config.controls.SendSMSButton;
import com.solrafen.snappii.config.controls.ShareButton;
import com.solrafen.snappii.config.controls.ShoppingCart;
import com.solrafen.snappii.config.controls.SignUpControl;
import com.solrafen.snappii.config.controls.SignupButton;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.config.controls.SnappiiPage;
import com.solrafen.snappii.config.controls.StopTrackingButton;
import com.solrafen.snappii.config.controls.SubmitButton;
import com.solrafen.snappii.config.controls.SubscriptionButton;
import com.solrafen.snappii.config.controls.TableInput;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.UniversalFormControl;
import com.solrafen.snappii.config.controls.VideoButton;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.config.controls.dynamic.AdvancedAddressList;
import com.solrafen.snappii.config.controls.dynamic.AdvancedAddressListWrapper;
import com.solrafen.snappii.config.controls.dynamic.AdvancedCardList;
import com.solrafen.snappii.config.controls.dynamic.AdvancedCardListWrapper;
import com.solrafen.snappii.config.controls.dynamic.AdvancedControlCustomForm;
import com.solrafen.snappii.config.controls.dynamic.AdvancedControlDefaultForm;
import com.solrafen.snappii.config.controls.dynamic.AdvancedControlDetailWrapper;
import com.solrafen.snappii.config.controls.dynamic.AdvancedMapToListWrapper;
import com.solrafen.snappii.config.controls.dynamic.DynamicControl;
import com.solrafen.snappii.config.controls.dynamic.RSSItemControl;
import com.solrafen.snappii.config.themes.AppTheme;
import com.solrafen.snappii.config.themes.ButtonTheme;
import com.solrafen.snappii.config.themes.TextLabelTheme;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceCommonSettings;
import com.solrafen.snappii.iap.InterstitialAdSettings;
import com.solrafen.snappii.iap.PurchaseConfig;
import com.solrafen.snappii.json.factories.ConfigAdapterFactory;
import com.solrafen.snappii.network.amazon.AmazonConfiguration;
import com.solrafen.snappii.ui.validation.Validation;
import com.solrafen.snappii.ui.validation.ValidationsFactory;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.LogUtils;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SLocationValue;

import java.math.BigDecimal;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import timber.log.Timber;

public class Config {

	/**
	 * Maps integer keys to the names of bundled configuration files. It is static, public and
	 * mutable, and the static block below fills it once when the class loads.
	 */
	public static final SparseArray<String> configFiles = new SparseArray<String>();

	static {
		configFiles.put(0, "control.bin");
		configFiles.put(3, "control-smartphone.bin");
		configFiles.put(4, "control-tablet.bin");
	}

	private String adWhirlApplicationKey = "";
	private int appDbId;
	private String appId = "";
	private String appleAppId = "";
	private String facebookAppId = "";
	private String appUrl = "";
	private String appVersion = "";
	private String companyName = "";
	private String iTunesVersion = "";
	private String language = "en";
	private String requestProcessorUrl = "";
	private String showAds = "";
	private String snappiiVersion = "";
	private String stringsVersion = "";
	private String appName = "";
	/**
	 * Set by parse from backButtonFunction, or to "Close the app" when that key is absent.
	 */
	private String backButtonFunction;
	private AmazonConfiguration amazonConfiguration;
	private String errorLogsEmail;
	private String userId;
	private String appState = "";
	/**
	 * Top-level entries in display order, with a NavigationDivider inserted right after each tab
	 * that asks for one. It stays null until parse runs.
	 */
	private List<Control> tabs = null;
	/**
	 * Multiplier from canvas units to screen pixels, set by parse from the shorter window side. It
	 * stays 1 only on an instance that parse has not finished.
	 */
	private double scale = 1;
	/**
	 * Becomes true when jsonToTab meets a tab of type Favorites. It is never reset afterwards.
	 */
	private boolean hasFavoritesTab;

	private PurchaseConfig purchaseConfig;
	/**
	 * Font family names that controls refer to, collected while parsing through addFont. Being a
	 * set, a family named by many controls is stored once.
	 */
	private Set<String> fonts = new HashSet<>();
	private InterstitialAdSettings interstitialAdSettings;
	private CanvasSettings canvasSettings;
	private float initTextSize = 13;
	private String fontsUrl;

	/**
	 * These flags default to true and are overwritten only when their key is present, where only
	 * the integer 1 means true.
	 */
	private boolean showSettingsButtonOnFirstTab = true;
	private boolean showLoginButtonOnFirstTab = true;
	private boolean forceUpdate = false;

	/**
	 * Finished controls by control id. Adding a control under an id that is already present logs
	 * an error and replaces the earlier control, so the last one registered wins.
	 */
	private Map<String, Control> controlMap;
	/**
	 * Factories for controls that are built on demand, keyed by id. Unlike controlMap, a second
	 * registration under the same id is logged and dropped, so the first one wins.
	 */
	private Map<String, DynamicControl> dynamicControls;
	/**
	 * All data sources in parse order, including extra copies and the built-in card source. It
	 * stays null when the config has no dataSources key.
	 */
	private DataSource[] dataSources;
	private String[] registrationTypes;
	private String memberType;
	private String[] membershipPurchaseItems;
	private NavigationSettings navigationSettings;
	private PaymentSettings paymentSettings;

	/**
	 * Ids of the login and sign-up forms flagged isDefaultForm. Both jsonToTab results in parse
	 * and form buttons inside getButtonFromObj write them, so the last default form parsed wins.
	 */
	private String defaultLoginFormId;
	private String defaultSignUpFormId;

	/**
	 * Static, so each call to parse replaces the theme that getAppTheme returns on every Config
	 * instance.
	 */
	private static AppTheme appTheme;
	/**
	 * Created eagerly with zero, false and empty defaults, so getPopupMessageSettings never
	 * returns null even when the JSON has no popup settings.
	 */
	private PopupMessageSettings popupMessageSettings = new PopupMessageSettings();
	/**
	 * MIME type to control id for importing documents. It stays null when the config has no
	 * documentImport key.
	 */
	private HashMap<String, String> controlsForDocImport;
	private OwnerInfo ownerInfo;

	/**
	 * Holds the popup options that parse copies field by field from popupMessagesSettings. The two
	 * show conditions are kept as the raw integers from the JSON.
	 */
	public static class PopupMessageSettings {
		public int rateshowCondition = 0;
		public boolean useCustomStoreUrl = false;
		public String customStoreUrl = "";
		public int signupShowCondition = 0;
	}

	/**
	 * Contact details read by Gson from the ownerInfo object. Gson uses the no-argument
	 * constructor, and the object stays null when the key is absent.
	 */
	public static class OwnerInfo {
		public String email;
		public String phone;

		OwnerInfo() {
		}
	}

	/**
	 * Private, so instances come only from parse. The font set is seeded with default families
	 * before any control adds its own.
	 */
	private Config() {
		fonts.add("Verdana");
		fonts.add("Tahoma");
		fonts.add("Verdana");
	}

	/**
	 * Builds a Config from the configuration JSON text, using the window rectangle to work out the
	 * scale. The order of steps matters: canvas settings come before the scale, data sources come
	 * before the theme and the tabs because form parsing looks data sources up by id, and the
	 * shared built-in controls are registered before any tab that links to them. Malformed JSON
	 * and missing required keys throw. A control that cannot be parsed surfaces as an
	 * IllegalArgumentException that names its type, title and name.
	 */
	public static Config parse(Rect rect, String data) throws Exception {
		Config config = new Config();

		JsonParser parser = new JsonParser();
		// JsonParser throws a syntax exception on malformed text, and getAsJsonObject throws when
		// the root is not a JSON object, so parse fails before any field is set.
		JsonObject configJson = parser.parse(data).getAsJsonObject();

		System.gc();
		// A single Gson instance is passed down to all nested parsers. ConfigAdapterFactory
		// supplies the custom adapters for config types, and serializeNulls only changes how nulls
		// are written out, not how they are read.
		Gson gson = new GsonBuilder().registerTypeAdapterFactory(new ConfigAdapterFactory()).serializeNulls().create();

		// Must come before setScale below, which reads the canvas width. Gson returns null for an
		// absent object, and the scale line would then throw.
		config.canvasSettings = gson.fromJson(configJson.getAsJsonObject("canvasSettings"), CanvasSettings.class);

		config.setNavigationSettings(NavigationSettings.fromJson(configJson, gson));

		JsonObject interstitialAds = configJson.getAsJsonObject("interstitialAds");
		if (interstitialAds != null) {
			config.interstitialAdSettings = InterstitialAdSettings.parse(interstitialAds);
		}
		// When this object is present all four keys are required. useCustomStoreUrl is stored as
		// an integer where only 1 means true.
		JsonObject popupMessagesSettings = configJson.getAsJsonObject("popupMessagesSettings");
		if (popupMessagesSettings != null) {
			config.getPopupMessageSettings().rateshowCondition = popupMessagesSettings.get("rateShowCondition").getAsInt();
			config.getPopupMessageSettings().useCustomStoreUrl = popupMessagesSettings.get("useCustomStoreUrl").getAsInt() == 1;
			config.getPopupMessageSettings().customStoreUrl = popupMessagesSettings.get("customStoreUrl").getAsString();
			config.getPopupMessageSettings().signupShowCondition = popupMessagesSettings.get("signupShowCondition").getAsInt();
		}
		// Left null when the key is absent. When present, Gson fills a PaymentSettings from the
		// object's JSON text.
		if (configJson.has("paymentSettings")) {
			JsonObject paymentSettings = configJson.getAsJsonObject("paymentSettings");
			config.paymentSettings = gson.fromJson(paymentSettings.toString(), PaymentSettings.class);
		}
		if (configJson.has("ownerInfo")) {
			config.ownerInfo = gson.fromJson(configJson.getAsJsonObject("ownerInfo"), OwnerInfo.class);
		}

		// Both read only top-level keys, and their results are stored on the config without
		// touching controls.
		parseInAppPurchaseConfig(config, configJson);
		parseDocumentImport(config, configJson);

		Timber.d("Window rect: [" + rect.width() + ", " + rect.height() + "]");
		// Uses the shorter window side, so rotation does not change the scale. For example, a 1080
		// by 1920 window with a canvas width of 360 gives 1080 / 360 = 3.
		config.setScale((rect.width() < rect.height() ? rect.width() : rect.height()) / config.getCanvasSettings().getWidth());

		JsonElement fonts = configJson.get("fontsUrl");
		if (fonts != null)
			config.fontsUrl = fonts.getAsString();

		// These keys are required. A missing one makes get return null, and getAsString then
		// throws a NullPointerException out of parse.
		config.adWhirlApplicationKey = configJson.get("adWhirlApplicationKey").getAsString();
		config.appDbId = configJson.get("appDbId").getAsInt();
		config.appId = configJson.get("appId").getAsString();
		config.appleAppId = configJson.get("appleAppId").getAsString();
		config.appUrl = configJson.get("appUrl").getAsString();
		config.appVersion = configJson.get("appVersion").getAsString();
		config.companyName = configJson.get("companyName").getAsString();
		config.iTunesVersion = configJson.get("iTunesVersion").getAsString();
		config.language = configJson.get("language").getAsString();
		config.requestProcessorUrl = configJson.get("requestProcessorUrl").getAsString();
		config.showAds = configJson.get("showAds").getAsString();
		config.snappiiVersion = configJson.get("snappiiVersion").getAsString();
		config.stringsVersion = configJson.get("stringsVersion").getAsString();
		config.appName = configJson.get("appName").getAsString();

		JsonElement backButtonFunction = configJson.get("backButtonFunction");
		config.backButtonFunction = backButtonFunction != null ? backButtonFunction.getAsString() : "Close the app";

		JsonObject facebookObject = configJson.getAsJsonObject("Facebook");
		// When this object exists its facebookClientId key is required. Without the object the id
		// is the empty string.
		config.facebookAppId = facebookObject != null ? facebookObject.get("facebookClientId").getAsString() : "";

		JsonElement errorLogsEmail = configJson.get("errorLogsEmail");

		config.amazonConfiguration = AmazonConfiguration.fromJson(configJson);

		// An explicit JSON null for errorLogsEmail is treated the same as a missing key, which
		// leaves the field null.
		if (errorLogsEmail != null && !errorLogsEmail.isJsonNull())
			config.errorLogsEmail = errorLogsEmail.getAsString();

		if (configJson.get("userId") != null)
			config.userId = configJson.get("userId").getAsString();

		JsonElement appState = configJson.get("appState");
		if (appState != null)
			config.setAppState(appState.getAsString());

		JsonElement forceUpdate = configJson.get("forceUpdate");
		// Only the integer 1 turns forced update on. Any other number leaves it false, and a
		// missing key keeps the false default.
		if (forceUpdate != null)
			config.setForceUpdate(forceUpdate.getAsInt() == 1);

		JsonElement showSettingsButtonOnFirstTab = configJson.get("showSettingsButtonOnFirstTab");
		if (showSettingsButtonOnFirstTab != null)
			config.showSettingsButtonOnFirstTab = showSettingsButtonOnFirstTab.getAsInt() == 1;

		JsonElement showLogoutButtonOnFirstTab = configJson.get("showLogoutButtonOnFirstTab");
		if (showLogoutButtonOnFirstTab != null)
			config.showLoginButtonOnFirstTab = showLogoutButtonOnFirstTab.getAsInt() == 1;

		JsonElement dataSourcesJson = configJson.get("dataSources");

		// Without a dataSources key the array stays null and the built-in card data source below
		// is not added either.
		if (dataSourcesJson != null) {
			JsonArray datasourcesArray = dataSourcesJson.getAsJsonArray();
			List<DataSource> parsedDatasource = new ArrayList<DataSource>();

			for (int i = 0; i < datasourcesArray.size(); i++) {
				DataSource dataSource = DataSource.parceFromJson(datasourcesArray.get(i).getAsJsonObject());
				// The data source with id -1 gets three extra fields: a date, an enum of report
				// content types, and a numeric appDbId. They are put into its field map under
				// their ids, so fields with the same ids from the JSON are replaced.
				if (dataSource.getId() == -1) {
					DataField dateField = new DataField();
					dateField.setId("date");
					dateField.setName("date");
					dateField.setFieldType("date");
					dataSource.getFields().put(dateField.getId(), dateField);

					DataField contentType = new DataField();
					contentType.setId("reportContentTypeEnum");
					contentType.setName("Report type");
					contentType.setFieldType("enum");
					// The enum choices are the titles of the PDF and XLS report types, in that
					// order.
					contentType.setEnumValues(Arrays.asList(SharedReport.Type.PDF.getTitle(), SharedReport.Type.XLS.getTitle()));
					contentType.setSearchable(true);
					contentType.setSortable(false);
					dataSource.getFields().put(contentType.getId(), contentType);

					DataField appDbId = new DataField();
					appDbId.setId("appDbId");
					appDbId.setName("appDbId");
					appDbId.setFieldType("numeric");
					dataSource.getFields().put(appDbId.getId(), appDbId);

					// If the parsed source already has a reportContentType field, it is made
					// non-searchable, leaving the enum field added above as the searchable one.
					DataField oldContentType = dataSource.getFields().get("reportContentType");
					if (oldContentType != null) {
						oldContentType.setSearchable(false);
					}
				} else if (dataSource.getId() == -2) {
					DataField referenceDatasourceId = new DataField();
					referenceDatasourceId.setId("referenceDataSource");
					referenceDatasourceId.setFieldType("numeric");
					dataSource.getFields().put(referenceDatasourceId.getId(), referenceDatasourceId);

					DataField referenceRowKey = new DataField();
					referenceRowKey.setId("referenceRowPrimaryKey");
					referenceRowKey.setFieldType("numeric");
					dataSource.getFields().put(referenceRowKey.getId(), referenceRowKey);
				}
				parsedDatasource.add(dataSource);
				// A remote data source is parsed a second time from the same JSON object and
				// appended right after the original, so the list holds two separate objects for
				// it. getDataSourceById returns the first match, which is the original.
				if (dataSource.isRemote()) {
					DataSource offlineCopy = DataSource.parceFromJson(datasourcesArray.get(i).getAsJsonObject());
					offlineCopy.setId(offlineCopy.getId());
					parsedDatasource.add(offlineCopy);
				}
			}

			// Built-in local data source with id -6 for stored payment cards. It is appended last
			// whenever the dataSources key exists, with no relationships and a pulledData cache
			// mode.
			DataSource creditsCardDataSource = new DataSource();
			creditsCardDataSource.setName("creditCards");
			creditsCardDataSource.setId(-6);
			creditsCardDataSource.setType(DataSource.Type.SPREADSHEET);
			creditsCardDataSource.setRelationships(new ArrayList<>());
			DataSourceCommonSettings settings = new DataSourceCommonSettings();
			settings.setCacheMode("pulledData");
			settings.setDataId(-6);
			settings.setScope(DataSource.Scope.LOCAL);
			settings.setTimeZone(0);
			creditsCardDataSource.setCommonSettings(settings);

			// Fields are keyed by their ids. Each block below has its own scope so the variable
			// name can be reused. snappii_primary_key is the only field marked as primary key, and
			// Brand is typed as an image.
			Map<String, DataField> fields = new HashMap<>();

			{
				DataField dataField = new DataField();
				dataField.setName("snappii_primary_key");
				dataField.setId("snappii_primary_key");
				dataField.setFieldType("numeric");
				dataField.setPrimaryKey(true);
				fields.put(dataField.getId(), dataField);
			}
			{
				DataField dataField = new DataField();
				dataField.setName("Stripe Id");
				dataField.setId("StripeId");
				dataField.setFieldType("text");
				fields.put(dataField.getId(), dataField);
			}
			{
				DataField dataField = new DataField();
				dataField.setName("Card number");
				dataField.setId("Number");
				dataField.setFieldType("text");
				fields.put(dataField.getId(), dataField);
			}
			{
				DataField dataField = new DataField();
				dataField.setName("Brand");
				dataField.setId("Brand");
				dataField.setFieldType("image");
				fields.put(dataField.getId(), dataField);
			}
			{
				DataField dataField = new DataField();
				dataField.setName("Exp year");
				dataField.setId("ExpYear");
				dataField.setFieldType("text");
				fields.put(dataField.getId(), dataField);
			}
			{
				DataField dataField = new DataField();
				dataField.setName("Exp month");
				dataField.setId("ExpMonth");
				dataField.setFieldType("text");
				fields.put(dataField.getId(), dataField);
			}
			{
				DataField dataField = new DataField();
				dataField.setName("Cvc");
				dataField.setId("CvcCode");
				dataField.setFieldType("text");
				fields.put(dataField.getId(), dataField);
			}
			{
				DataField dataField = new DataField();
				dataField.setName("Address line 1");
				dataField.setId("AddressLine1");
				dataField.setFieldType("text");
				fields.put(dataField.getId(), dataField);
			}
			{
				DataField dataField = new DataField();
				dataField.setName("Address line 2");
				dataField.setId("AddressLine2");
				dataField.setFieldType("text");
				fields.put(dataField.getId(), dataField);
			}
			{
				DataField dataField = new DataField();
				dataField.setName("Address city");
				dataField.setId("AddressCity");
				dataField.setFieldType("text");
				fields.put(dataField.getId(), dataField);
			}
			{
				DataField dataField = new DataField();
				dataField.setName("Address state");
				dataField.setId("AddressState");
				dataField.setFieldType("text");
				fields.put(dataField.getId(), dataField);
			}
			{
				DataField dataField = new DataField();
				dataField.setName("Address country");
				dataField.setId("AddressCountry");
				dataField.setFieldType("text");
				fields.put(dataField.getId(), dataField);
			}
			{
				DataField dataField = new DataField();
				dataField.setName("Address zip");
				dataField.setId("AddressZip");
				dataField.setFieldType("text");
				fields.put(dataField.getId(), dataField);
			}
			{
				DataField dataField = new DataField();
				dataField.setName("Cardholder name");
				dataField.setId("CardholderName");
				dataField.setFieldType("text");
				fields.put(dataField.getId(), dataField);
			}
			creditsCardDataSource.setFields(fields);

			parsedDatasource.add(creditsCardDataSource);

			// Converts the list into the array that getDataSources and getDataSourceById use.
			config.dataSources = parsedDatasource.toArray(new DataSource[parsedDatasource.size()]);
		}

		// The theme is parsed after the data sources and receives this config. Because the field
		// is static, a later parse overwrites it.
		appTheme = new AppTheme();
		appTheme.parseFromJson(configJson, config, gson);

		// The tabs key is required. The two registries and the tab list must exist before
		// addAdditionalControl and jsonToTab, which put controls into them.
		JsonArray tabsJsonArray = configJson.get("tabs").getAsJsonArray();
		config.controlMap = new HashMap<String, Control>();
		config.dynamicControls = new HashMap<String, DynamicControl>();
		config.tabs = new ArrayList<Control>();

		// Must run before the loop. Tab and button branches fetch "nearby-item",
		// "nearby-bisiness-list", "scanner-detail" and "web-item" from controlMap, and would link
		// to null if these were not registered yet.
		config.addAdditionalControl();
		for (int i = 0; i < tabsJsonArray.size(); i++) {
			JsonObject obj = tabsJsonArray.get(i).getAsJsonObject();
			Control tab = config.jsonToTab(obj, gson);
			// jsonToTab returns null for an entry without tabType. Such an entry is skipped
			// entirely, including any divider it asks for.
			if (tab != null) {
				// Registers the tab under its final id. Branches that move the configured id to a
				// target control already registered that target inside jsonToTab.
				config.addControlToControlMap(tab);
				config.tabs.add(tab);
				// A form tab flagged as default becomes the default sign-up or login form. When
				// several forms carry the flag, the last one parsed wins.
				if (tab instanceof SignUpControl && ((SignUpControl) tab).isDefaultForm()) {
					config.defaultSignUpFormId = tab.getControlId();
				} else if (tab instanceof LoginControl && ((LoginControl) tab).isDefaultForm()) {
					config.defaultLoginFormId = tab.getControlId();
				}

				// A divider is added right after its tab. For example, tabs A with
				// showDividerAfter "true" and B give the list A, divider, B.
				Control navigationDivider = config.parseNavigationDivider(obj);
				if (navigationDivider != null) {
					config.tabs.add(navigationDivider);
				}
			}

		}

		// Copies each array element as a string. A non-string element makes getAsString throw.
		JsonElement membershipPurchaseItems = configJson.get("membershipPurchaseItems");
		if (membershipPurchaseItems != null) {
			JsonArray array = membershipPurchaseItems.getAsJsonArray();
			String[] items = new String[array.size()];
			for (int i = 0; i < items.length; ++i) {
				items[i] = array.get(i).getAsString();
			}
			config.membershipPurchaseItems = items;
		}

		JsonElement registrationTypesElement = configJson.get("registrationTypes");
		if (registrationTypesElement != null) {
			JsonArray array = registrationTypesElement.getAsJsonArray();
			String[] items = new String[array.size()];
			for (int i = 0; i < items.length; ++i) {
				items[i] = array.get(i).getAsString();
			}
			config.registrationTypes = items;
		}

		JsonElement memberType = configJson.get("memberType");
		if (memberType != null) {
			config.memberType = memberType.getAsString();
		}

		// Runs last so every community tab has registered its id replacement, including tabs
		// parsed after the navigation button that points to them.
		config.fixControlsIdsForNavigationButtons();

		return config;
	}

	private static final String DOC_IMPORT_KEY = "documentImport";

	/**
	 * Reads a list of mimeType and controlId pairs into a map. Both keys are required in each
	 * entry, and a MIME type listed twice keeps its last control id. Without the key the map stays
	 * null, which getDefaultControlForMimeType treats as no mapping.
	 */
	private static void parseDocumentImport(Config parsedConfig, JsonObject datum) {
		if (!datum.has(DOC_IMPORT_KEY)) {
			return;
		}
		HashMap<String, String> importElements = new HashMap<>();
		JsonArray mimeTypeToFormJsonArray = datum.getAsJsonArray(DOC_IMPORT_KEY);
		for (int i = 0; i < mimeTypeToFormJsonArray.size(); ++i) {
			JsonObject mimeTypeToFormJsonObject = mimeTypeToFormJsonArray.get(i).getAsJsonObject();
			String mimeType = mimeTypeToFormJsonObject.get("mimeType").getAsString();
			String formId = mimeTypeToFormJsonObject.get("controlId").getAsString();
			importElements.put(mimeType, formId);
		}
		parsedConfig.controlsForDocImport = importElements;
	}

	/**
	 * Builds purchase settings from the subscriptions object and the ad-removal product keys. The
	 * result is attached to the config only when at least one of them is present, so
	 * getPurchaseConfig stays null for apps with neither.
	 */
	private static void parseInAppPurchaseConfig(Config parsedConfig, JsonObject datum) {
		PurchaseConfig purchaseConfig = new PurchaseConfig();
		boolean fillPurchaseConfig = false;

		JsonElement subscriptionsElement = datum.get("subscriptions");
		if (subscriptionsElement != null) {
			fillPurchaseConfig = true;

			JsonObject subscriptions = subscriptionsElement.getAsJsonObject();
			// Any failure here, such as a missing key or a non-numeric value, is swallowed and
			// leaves the limit null rather than aborting the parse.
			Integer maxFreeSubmissions = null;
			try {
				maxFreeSubmissions = subscriptions.get("MaxFreeSubmissions").getAsInt();
			} catch (Exception ignore) {
			}

			purchaseConfig.setMaxFreeSubmissions(maxFreeSubmissions);
			// FreeSubmissionsRate and the products array are required whenever subscriptions
			// exists.
			purchaseConfig.setFreeSubmissionRate(subscriptions.get("FreeSubmissionsRate").getAsString());

			int registerFlag = 0;
			try {
				// A missing or unreadable enforceRegistration stays 0, so registration is enforced
				// only when the value is 1.
				registerFlag = subscriptions.get("enforceRegistration").getAsInt();
			} catch (Exception ignore) {
			}
			purchaseConfig.setEnforceRegistration(registerFlag == 1);

			JsonArray products = subscriptions.get("products").getAsJsonArray();
			Map<String, PurchaseConfig.Subscription> subscriptionList = new HashMap<>();

			for (JsonElement product : products) {
				JsonObject subscriptionJson = product.getAsJsonObject();
				String rate = subscriptionJson.get("rate").getAsString();
				// Any rate other than "monthly" is treated as yearly. For example, "weekly"
				// becomes "yearly".
				String typeOfPeriod = "monthly".equals(rate) ? "monthly" : "yearly";

				// A productIds array wins over a single productId. Every id maps to a subscription
				// of the same period, and only the first id in the array is flagged true. For
				// example, ["basic", "promo"] gives basic true and promo false. An id repeated
				// across products keeps its last entry.
				if (subscriptionJson.has("productIds")) {
					JsonElement productIdsElement = subscriptionJson.get("productIds");
					if (productIdsElement.isJsonArray()) {
						JsonArray productIdsJsonArray = productIdsElement.getAsJsonArray();
						for (int i = 0; i < productIdsJsonArray.size(); ++i) {
							String newProductId = productIdsJsonArray.get(i).getAsString();
							subscriptionList.put(newProductId, new PurchaseConfig.Subscription(typeOfPeriod, newProductId, i == 0));
						}
					}
				} else if (subscriptionJson.has("productId")) {
					String productId = subscriptionJson.get("productId").getAsString();
					subscriptionList.put(productId, new PurchaseConfig.Subscription(typeOfPeriod, productId, true));
				}
			}
			// Logs the subscription map as JSON using a plain Gson without the config adapters.
			Timber.i("subscriptions: " + new GsonBuilder().create().toJson(subscriptionList));
			purchaseConfig.setSubscriptions(subscriptionList);

			if (subscriptions.has("trialPhone")) {
				String trialPhone = subscriptions.get("trialPhone").getAsString();
				purchaseConfig.setPhone(trialPhone);
			}

			if (subscriptions.has("trialEmail")) {
				String trialEmail = subscriptions.get("trialEmail").getAsString();
				purchaseConfig.setEmail(trialEmail);
			}

		}

		Map<String, PurchaseConfig.Product> products = new HashMap<>();

		// The array key takes precedence. If it is present but not an array, no product is added
		// and the single adRemovalProductId key is not consulted. As with subscriptions, only the
		// first id in the array is flagged true.
		if (datum.has("adRemovalProductIds")) {
			JsonElement adRemovalProductIdsElement = datum.get("adRemovalProductIds");
			if (adRemovalProductIdsElement.isJsonArray()) {
				fillPurchaseConfig = true;

				JsonArray productIdsJsonArray = adRemovalProductIdsElement.getAsJsonArray();
				for (int i = 0; i < productIdsJsonArray.size(); ++i) {
					String productId = productIdsJsonArray.get(i).getAsString();
					products.put(productId, new PurchaseConfig.Product(productId, i == 0));
				}
			}
		} else if (datum.has("adRemovalProductId")) {
			fillPurchaseConfig = true;

			String productId = datum.get("adRemovalProductId").getAsString();
			products.put(productId, new PurchaseConfig.Product(productId, true));
		}
		// The product map is set even when empty, but the whole config is attached only when the
		// flag is set.
		purchaseConfig.setProducts(products);

		if (fillPurchaseConfig) {
			parsedConfig.setPurchaseConfig(purchaseConfig);
		}
	}

	/**
	 * Builds an Android color int from JSON with a fractional alpha from 0 to 1 and integer red,
	 * green and blue. Alpha is scaled to 0–255 and truncated. For example, alpha 0.5 gives 127, so
	 * red 255, green 0, blue 0 becomes argb(127, 255, 0, 0).
	 */
	public static int jsonToColor(JsonObject object) {
		return Color.argb((int) (255 * object.get("alpha").getAsDouble()), object.get("red").getAsInt(), object.get("green").getAsInt(), object.get("blue").getAsInt());
	}

	/**
	 * Packs the same ARGB layout by hand, with alpha floored after scaling. The channels are not
	 * masked, so each must already be in 0–255. For example, alpha 1.0, red 255, green 128, blue 0
	 * gives 0xFFFF8000, which reads as a negative int.
	 */
	public static int jsonToIntColor(JsonObject object) {
		return (((int) Math.floor(255 * object.get("alpha").getAsDouble()) << 24) | ((object.get("red").getAsInt()) << 16) | ((object.get("green").getAsInt()) << 8) | object.get(
				"blue").getAsInt());
	}

	/**
	 * Returns the static theme from the most recent parse.
	 */
	public AppTheme getAppTheme() {
		return appTheme;
	}

	/**
	 * Builds one control from its JSON object. A base SnappiiButton first collects the shared
	 * properties: frames, image, ids, theme, title, font and formulas. The controlType then picks
	 * a branch that either wraps the base into a specialised subclass, or keeps it as a launcher
	 * whose setControl points to a full-screen control. In the launcher case the full-screen
	 * control takes the configured id and the launcher gets a random guid. The returned object is
	 * registered in controlMap, and its nested children are parsed recursively through parsePages
	 * and parseControls.
	 */
	public Control getButtonFromObj(JsonObject obj, Gson gson) {
		try {
			SnappiiButton button = new SnappiiButton();
			button.setAdSettings(AdSettings.parse(obj));

			JsonElement frame = obj.get("frame");
			if (frame != null) {
				button.setFrame(this.getFrameFromObj(frame.getAsJsonObject()));
			}
			JsonElement pdfFrame = obj.get("pdfFrame");
			if (pdfFrame != null) {
				button.setPdfFrame(this.getFrameFromObj(pdfFrame.getAsJsonObject()));
			}

			JsonElement imageUrl = obj.get("imageUrl");
			// Starts as an image button and falls back to a text button when imageUrl is missing
			// or blank.
			button.setControlType(ControlType.BUTTON_IMAGE);

			if (imageUrl != null && StringUtils.isNotBlank(imageUrl.getAsString())) {
				button.setImageUrl(imageUrl.getAsString());
			} else {
				button.setControlType(ControlType.BUTTON_TEXT);
			}

			button.setControlIdFromJson(obj.get("controlId"));
			JsonElement tableInputId = obj.get("tableInputId");
			// The value "_dontuse_" marks a table input as unset, so it is treated the same as a
			// missing key.
			if (tableInputId != null && !"_dontuse_".equals(tableInputId.getAsString())) {
				button.setTableInputId(tableInputId.getAsString());
			}
			// controlType is required and selects the branch below. The raw string is also stored
			// on the button.
			final String controlType = obj.get("controlType").getAsString();
			button.setControlTypeConfig(controlType);
			// frameType defaults to the empty string. Only the chart and reminder branches read
			// it, and there the empty string falls into their last case.
			String frameType = "";
			if (obj.has("frameType")) {
				frameType = obj.get("frameType").getAsString();
			}
			if (obj.has("linkedLabelId")) {
				button.setLinkedControlId(obj.get("linkedLabelId").getAsString());
			}

			button.setTheme(ButtonTheme.parseFromJson(obj, this));

			// Optional elements are read once up front, each null when absent. Every branch picks
			// only the ones its type uses.
			JsonElement emailAddress = obj.get("emailAddress");
			JsonElement emailFieldId = obj.get("emailFieldId");
			JsonElement textFieldId = obj.get("textFieldId");
			JsonElement textValue = obj.get("text");
			JsonElement urlFieldId = obj.get("urlFieldId");
			JsonElement mediaFieldId = obj.get("mediaFieldId");
			JsonElement thumbnailFieldId = obj.get("thumbnailFieldId");
			JsonElement dataSourceId = obj.get("dataSourceId");
			JsonElement urlValue = obj.get("url");
			JsonElement mediaUrl = obj.get("mediaUrl");
			JsonElement thumbnailUrl = obj.get("thumbnailUrl");
			JsonElement imageFieldId = obj.get("imageFieldId");
			JsonElement isSharingEnabled = obj.get("isSharingEnabled");

			JsonElement mode = obj.get("mode");
			JsonElement operationName = obj.get("operationName");
			JsonElement consumerId = obj.get("consumerId");

			JsonElement type = obj.get("type");
			JsonElement initNavigationBarTitle = obj.get("initNavigationBarTitle");
			JsonElement locationFieldId = obj.get("locationFieldId");
			JsonElement tabId = obj.get("tabId");
			JsonElement tabType = obj.get("tabType");
			JsonElement scrollable = obj.get("scrollable");
			JsonElement nameJE = obj.get("name");
			JsonElement fieldId = obj.get("fieldId");
			JsonElement placeHolder = obj.get("placeHolder");

			JsonElement autoMoveOtherControlToFillSpaceEl = obj.get("autoMoveOtherControlToFillSpace");

			// Both formulas are attached to the base button now. Branches that build their object
			// with Gson rather than from the base button set them again.
			Formula enabilingFormula = parseEnableDisableFormula(obj);
			Formula viewingFormula = parseShowHideFormula(obj);
			button.setEnablingFormula(enabilingFormula);
			button.setViewingFormula(viewingFormula);

			if (nameJE != null) {
				button.setName(nameJE.getAsString());
			}

			JsonElement formView = obj.get("formView");
			JsonElement showMessages = obj.get("showMessages");
			JsonElement subject = obj.get("subject");
			JsonElement phoneNumber = obj.get("phoneNumber");
			JsonElement phoneFieldId = obj.get("phoneFieldId");
			JsonElement addressFieldId = obj.get("addressFieldId");
			JsonElement codeImageFieldId = obj.get("codeImageFieldId");
			JsonElement codeDataFieldId = obj.get("codeDataFieldId");
			JsonElement imageParameterName = obj.get("imageParameterName");
			JsonElement cameraJE = obj.get("camera");

			JsonElement titleJE = obj.get("title");

			// The title key fills the label. The navigation title prefers initNavigationBarTitle
			// and falls back to title.
			if (titleJE != null) {
				button.setLabel(titleJE.getAsString());
			}

			if (initNavigationBarTitle != null) {
				button.setTitle(initNavigationBarTitle.getAsString());
			} else if (titleJE != null) {
				button.setTitle(titleJE.getAsString());
			}

			// The custom font is also added to the app-wide font set, so it is listed by getFonts.
			JsonElement customFont = obj.get("customFont");
			if (customFont != null) {
				String customFontStr = customFont.getAsString();
				button.setCustomFontName(customFontStr);
				addFont(customFontStr);
			}

			// From here on exactly one branch runs. An unknown controlType matches none and the
			// base button is returned as it is.
			if ("DataPreloadButton".equals(controlType)) {
				button = new DataPreloadButton(button, obj, this);

			} else if (controlType.equals("EmailButton") || controlType.equals("SendEmailButton")) {
				EmailButton emailButton = new EmailButton(button);
				if (emailAddress != null) {
					emailButton.setEmailAddress(emailAddress.getAsString());
				}
				if (emailFieldId != null) {
					// Field references are written in angle brackets in the config. Stripping them
					// turns "<email>" into the field id "email".
					emailButton.setEmailFieldId(emailFieldId.getAsString().replace("<", "").replace(">", ""));
				}
				if (textFieldId != null) {
					emailButton.setEmailTextFieldId(textFieldId.getAsString().replace("<", "").replace(">", ""));
				}
				if (textValue != null) {
					emailButton.setEmailText(textValue.getAsString());
				}
				button = emailButton;

			} else if (controlType.equals("VideoButton") || controlType.equals("Video")) {
				// The video control takes the configured id and the button gets a guid. The video
				// control is registered here, and the button after the branch chain under its new
				// id.
				VideoButton videoButton = new VideoButton(button.getControlId());
				button.setControlId(Utils.guid());
				videoButton.setControlType(ControlType.FULL_SCREEN);
				JsonElement videoUrl = obj.get("YouTubeUrl");
				if (videoUrl != null) {
					videoButton.setVideoUrl(videoUrl.getAsString());
				}
				if (urlFieldId != null) {
					videoButton.setUrlFieldId(FieldId.parseFromJson(urlFieldId));
				}

				addControlToControlMap(videoButton);
				button.setControl(videoButton);

			} else if (controlType.equals("Label")) {
				Label label = new Label(button);
				button = label;
				label.setColor(jsonToColor(obj.get("color").getAsJsonObject()));
				label.setFontSize(obj.get("fontSize").getAsDouble());

				if (textValue != null) {
					final String value = textValue.getAsString();
					// Text containing both angle brackets is first taken as a field binding. The
					// checks further down can still set the literal text as well.
					if (value.contains("<") && value.contains(">")) {
						label.setTextFieldId(FieldId.parseFromJson(textValue));
					} else {
						label.setText(value);
					}
				}

				JsonElement textAlignment = obj.get("textAlignment");
				if (textAlignment != null) {
					label.setTextAlignment(textAlignment.getAsString());
				}
				JsonElement verticalAlign = obj.get("verticalAlign");
				if (verticalAlign != null) {
					label.setVerticalAlign(verticalAlign.getAsString());
				}

				String textValueStr = "";
				if (textValue != null) {
					textValueStr = textValue.getAsString();
				}

				// An explicit textFieldId wins and keeps the raw text. Otherwise the whole text
				// must be a single reference to bind: "<price>" matches, while "Total: <price>"
				// does not and is kept as literal text.
				if (textFieldId != null) {
					label.setTextFieldId(FieldId.parseFromJson(textFieldId));
					label.setText(textValueStr);
				} else {
					Pattern pattern = Pattern.compile("<([^<>]*)>");
					Matcher matcher = pattern.matcher(textValueStr);
					if (matcher.matches()) {
						JsonElement useDataSource = obj.get("useDataSource");
						// A missing useDataSource counts as enabled. Only the string "0" makes a
						// lone reference such as "<price>" display as literal text.
						if (useDataSource != null ? !"0".equals(useDataSource.getAsString()) : true) {
							label.setTextFieldId(FieldId.parseFromJson(textValue));
						} else {
							label.setText(textValueStr);
						}
					} else {
						label.setText(textValueStr);
					}
				}

				// A data source id that is not numeric is logged, and the label is left without
				// one instead of failing the parse.
				if (dataSourceId != null) {
					try {
						label.setDataSourceId(dataSourceId.getAsInt());
					} catch (NumberFormatException e) {
						Timber.e(e);
					}
				}

				// Only forButton equal to 1 ties the label to a button, and linkedButtonId is read
				// only in that case.
				if (obj.has("forButton")) {
					boolean forButton = obj.get("forButton").getAsInt() == 1;
					label.setForButton(forButton);
					if (forButton && obj.has("linkedButtonId")) {
						label.setLinkedControlId(obj.get("linkedButtonId").getAsString());
					}
				}

			} else if (controlType.equals("Image")) {
				Image image = new Image(button);
				button = image;
				if (urlValue != null) {
					final String value = urlValue.getAsString();
					// A URL containing angle brackets is a field reference. An explicit
					// imageFieldId is applied afterwards and so overrides it.
					if (value.contains("<") && value.contains(">")) {
						image.setImageFieldId(FieldId.fromString(value));
					} else {
						image.setImageUrl(value);
					}
				}
				if (imageFieldId != null) {
					image.setImageFieldId(FieldId.parseFromJson(imageFieldId));
				}
				// Only the integer 1 keeps the image's original aspect ratio.
				if (obj.has("keepImageRatio")) {
					image.setKeepOriginalRatio(obj.get("keepImageRatio").getAsInt() == 1);
				}
				image.setImageScaleType(ImageScaleType.parseFromJson(obj));

			} else if ("AudioPlayer".equals(controlType)) {
				AudioPlayer audioPlayer = new AudioPlayer(button, obj);
				button = audioPlayer;
				if (mediaFieldId != null) {
					audioPlayer.setMediaFieldId(mediaFieldId.getAsString().replace("<", "").replace(">", ""));
				}
				if (mediaUrl != null) {
					audioPlayer.setMediaUrl(mediaUrl.getAsString());
				}

			} else if ("VideoPlayer".equals(controlType)) {
				VideoPlayer videoPlayer = new VideoPlayer(button);
				button = videoPlayer;
				if (mediaFieldId != null) {
					videoPlayer.setMediaFieldId(mediaFieldId.getAsString().replace("<", "").replace(">", ""));
				}
				if (mediaUrl != null) {
					videoPlayer.setMediaUrl(mediaUrl.getAsString());
				}
				if (thumbnailFieldId != null) {
					videoPlayer.setThumbnailFieldId(thumbnailFieldId.getAsString().replace("<", "").replace(">", ""));
				}
				if (thumbnailUrl != null) {
					videoPlayer.setThumbnailUrl(thumbnailUrl.getAsString());
				}

			} else if (controlType.equals("LoginButton")) {
				LoginButton loginButton = new LoginButton(button);
				button = loginButton;
				if (mode != null) {
					loginButton.setMode(mode.getAsString());
				}
				if (operationName != null) {
					loginButton.setOperationName(operationName.getAsString());
				}
				if (consumerId != null) {
					loginButton.setConsumerId(consumerId.getAsInt());
				}

			} else if (controlType.equals("SignupButton")) {
				SignupButton signupButton = new SignupButton(button);
				button = signupButton;

			} else if (controlType.equals("BrowserButton")) {

				BrowserButton browserButton;

				// A type of "view" embeds the browser inline as a frame that replaces the button.
				// Any other type keeps the button as a launcher for a full-screen browser that
				// takes the configured id.
				if (type != null && "view".equals(type.getAsString())) {
					browserButton = new BrowserButton(button);
					button = browserButton;
					browserButton.setControlType(ControlType.FRAME);
				} else {
					browserButton = new BrowserButton(button.getControlId());
					button.setControlId(Utils.guid());
					browserButton.setControlType(ControlType.FULL_SCREEN);
					addControlToControlMap(browserButton);

					button.setControl(browserButton);
				}

				// Only the integer 1 enables file download.
				if (obj.has("enableFileDownload")) {
					browserButton.setFileDownload(obj.get("enableFileDownload").getAsInt() == 1);
				}

				if (urlValue != null) {
					browserButton.setUrl(urlValue.getAsString());
				}

				JsonElement html = obj.get("html");
				if (html != null) {
					browserButton.setHtml(html.getAsString());
				}

				if (urlFieldId != null) {
					browserButton.setUrlFieldId(urlFieldId.getAsString().replace("<", "").replace(">", ""));
				}

				JsonElement htmlFieldId = obj.get("htmlFieldId");
				if (htmlFieldId != null) {
					browserButton.setHtmlFieldId(htmlFieldId.getAsString().replace("<", "").replace(">", ""));
				}

				JsonElement codeSource = obj.get("codeSource");
				if (codeSource != null) {
					browserButton.setCodeSource(codeSource.getAsString());
				}

				JsonElement zipFileUrl = obj.get("zipFileUrl");
				if (zipFileUrl != null) {
					browserButton.setZipFileUrl(zipFileUrl.getAsString());
				}

				JsonElement indexPath = obj.get("indexPath");
				if (indexPath != null) {
					browserButton.setIndexPath(indexPath.getAsString());
				}

				JsonElement newWebTab = obj.get("newWebTab");
				if (newWebTab != null) {

					// newWebTab is read as a JSON boolean, unlike the integer flags used by most
					// other keys.
					browserButton.setNewWebTab(newWebTab.getAsBoolean());
				}

				if (type != null) {
					browserButton.setType(type.getAsString());
				}

				// Records that at least one web view exists, which isWebViewExist reports.
				this.webViewExist = true;

			} else if (controlType.equals("CallButton")) {
				CallButton callButton = new CallButton(button);
				button = callButton;
				if (phoneNumber != null) {
					callButton.setPhoneNumber(phoneNumber.getAsString());
				}
				if (phoneFieldId != null) {
					callButton.setPhoneFieldId(phoneFieldId.getAsString().replace("<", "").replace(">", ""));
				}

			} else if (controlType.equals("SendTextButton")) {
				SendSMSButton sendSMSButton = new SendSMSButton(button);
				button = sendSMSButton;
				if (phoneNumber != null) {
					sendSMSButton.setPhoneNumber(phoneNumber.getAsString());
				}
				if (phoneFieldId != null) {
					sendSMSButton.setPhoneFieldId(phoneFieldId.getAsString());
				}
				if (textValue != null) {
					sendSMSButton.setMessageText(textValue.getAsString());
				}
				if (textFieldId != null) {
					sendSMSButton.setMessageTextFieldId(textFieldId.getAsString());
				}

			} else if (controlType.equals("AddToContactsButton")) {
				AddToContactsButton addToContactsButton = new AddToContactsButton(button);
				button = addToContactsButton;
				JsonElement nameFieldId = obj.get("nameFieldId");
				if (nameFieldId != null) {
					addToContactsButton.setNameFieldId(nameFieldId.getAsString().replace("<", "").replace(">", ""));
				}
				if (addressFieldId != null) {
					addToContactsButton.setAddressFieldId(addressFieldId.getAsString().replace("<", "").replace(">", ""));
				}
				if (phoneFieldId != null) {
					addToContactsButton.setPhoneFieldId(phoneFieldId.getAsString().replace("<", "").replace(">", ""));
				}
				if (emailFieldId != null) {
					addToContactsButton.setEmailFieldId(emailFieldId.getAsString().replace("<", "").replace(">", ""));
				}
				JsonElement companyFieldId = obj.get("companyFieldId");
				if (companyFieldId != null) {
					addToContactsButton.setCompanyFieldId(companyFieldId.getAsString().replace("<", "").replace(">", ""));
				}
				JsonElement homePageFieldId = obj.get("homePageFieldId");
				if (homePageFieldId != null) {
					addToContactsButton.setHomePageFieldId(homePageFieldId.getAsString().replace("<", "").replace(">", ""));
				}
			} else if (controlType.equals("PostFacebookButton")) {
				PostFacebookButton postFacebookButton = new PostFacebookButton(button);
				button = postFacebookButton;
				if (textFieldId != null) {
					postFacebookButton.setTextFieldId(textFieldId.getAsString().replace("<", "").replace(">", ""));
				}
				if (textValue != null) {
					postFacebookButton.setPostText(textValue.getAsString());
				}
			} else if (controlType.equals("PostTwitterButton")) {
				PostTwitterButton postTwitterButton = new PostTwitterButton(button);
				button = postTwitterButton;
				postTwitterButton.setImageUrl(imageUrl.getAsString());
				if (textFieldId != null) {
					postTwitterButton.setTextFieldId(textFieldId.getAsString().replace("<", "").replace(">", ""));
				}
				if (textValue != null) {
					postTwitterButton.setPostText(textValue.getAsString());
				}
			} else if (controlType.equals("MapButton")) {
				// The map control is built by parseMapButton, which also moves the configured id
				// to the map and gives this button a guid.
				String controlId = button.getControlId();
				String buttonTitle = initNavigationBarTitle != null ? initNavigationBarTitle.getAsString() : null;
				String locationId = locationFieldId != null ? locationFieldId.getAsString() : null;
				button.setControl(this.parseMapButton(obj, button, controlId, buttonTitle, locationId));

			} else if (controlType.equals("RSSReaderButton")) {
				// The reader takes the configured id and the button a guid. initNavigationBarTitle
				// is required here and becomes the title of both.
				RSSReaderButton rssReaderButton = new RSSReaderButton(button.getControlId());
				button.setControlId(Utils.guid());
				rssReaderButton.setControlType(ControlType.FULL_SCREEN);

				rssReaderButton.setTitle(initNavigationBarTitle.getAsString());
				button.setTitle(initNavigationBarTitle.getAsString());
				if (tabId != null) {
					rssReaderButton.setTabId(tabId.getAsString());
				}
				if (tabType != null) {
					rssReaderButton.setTabType(tabType.getAsString());
				}
				if (urlFieldId != null) {
					rssReaderButton.setUrlFieldId(FieldId.parseFromJson(urlFieldId));
				}
				if (urlValue != null) {
					rssReaderButton.setUrl(urlValue.getAsString());
				}

				// Every reader shares the dynamic id "rss-item-control". The first registration is
				// kept and later ones are logged as duplicates.
				RSSItemControl rssWebItemControl = new RSSItemControl("rss-item-control");
				rssWebItemControl.setControlType(ControlType.FULL_SCREEN);

				addDynamicControl("rss-item-control", rssWebItemControl);

				addControlToControlMap(rssReaderButton);
				button.setControl(rssReaderButton);
			} else if (controlType.equals("TextInput")) {

				TextInput input = new TextInput(button, obj);
				button = input;
				// scrollable is required for text inputs, and only the string "1" enables
				// scrolling.
				input.setScrollable("1".equals(scrollable.getAsString()));

				if (nameJE != null) {
					input.setName(nameJE.getAsString());
				}

				if (fieldId != null) {
					input.setFieldId(FieldId.parseFromJson(fieldId));
				}

				if (placeHolder != null) {
					input.setPlaceHolder(placeHolder.getAsString());
				}

			} else if (controlType.equals("CountInput")) {
				CountInput input = new CountInput(button, obj);
				button = input;
				if (fieldId != null) {
					input.setFieldId(FieldId.parseFromJson(fieldId));
				}

			} else if (controlType.equals("AdvancedCardInput")) {
				// A card input also registers two dynamic controls: a card list and a wrapper
				// around it. The input opens the wrapper by its id.
				CardInput cardInput = new CardInput(button);
				button = cardInput;
				cardInput.parseFromJson(obj, this, gson);

				AdvancedCardList cardList = new AdvancedCardList(cardInput, this);
				addDynamicControl(cardList.getControlId(), cardList);

				AdvancedCardListWrapper cardListWrapper = new AdvancedCardListWrapper(cardInput, cardList);
				addDynamicControl(cardListWrapper.getControlId(), cardListWrapper);

				cardInput.setListControlId(cardListWrapper.getControlId());

			} else if (controlType.equals("AddressInput")) {
				// Only the address list wrapper is registered as a dynamic control. The list
				// itself is reached through it.
				AddressInput addressInput = new AddressInput(button);
				button = addressInput;
				addressInput.parseFromJson(obj, this, gson);

				AdvancedAddressList addressList = new AdvancedAddressList(addressInput);
				addressList.fromJson(obj, this, gson);

				AdvancedAddressListWrapper addressListWrapper = new AdvancedAddressListWrapper(addressList);
				addDynamicControl(addressListWrapper.getControlId(), addressListWrapper);

				addressInput.setListControlId(addressListWrapper.getControlId());

			} else if (controlType.equals("AudioInput")) {
				AudioInput audioInput = new AudioInput(button);
				button = audioInput;
				// Audio and video inputs require maxDuration and quality keys, and the quality
				// string is mapped to a RecordQuality.
				audioInput.setMaxDuration(obj.get("maxDuration").getAsInt());
				audioInput.setRecordQuality(RecordQuality.fromString(obj.get("quality").getAsString()));
				if (mediaFieldId != null) {
					audioInput.setFieldId(FieldId.parseFromJson(mediaFieldId));
				}

			} else if (controlType.equals("VideoInput")) {
				VideoInput videoInput = new VideoInput(button);
				button = videoInput;
				videoInput.setMaxDuration(obj.get("maxDuration").getAsInt());
				videoInput.setRecordQuality(RecordQuality.fromString(obj.get("quality").getAsString()));

				if (mediaFieldId != null) {
					videoInput.setFieldId(FieldId.parseFromJson(mediaFieldId));
				}
				if (thumbnailFieldId != null) {
					videoInput.setThumbnailFieldId(thumbnailFieldId.getAsString().replace("<", "").replace(">", ""));
				}
				videoInput.setImageScaleType(ImageScaleType.parseFromJson(obj));

			} else if (controlType.equals("NumberCalculatedField") || controlType.equals("DatetimeCalculatedField") || controlType.equals("TextCalculatedField")) {

				// The number, date-time and text calculated field types share one class, which
				// reads its settings from the JSON and this config.
				CalculatedField calculatedField = new CalculatedField(button, obj, this);

				button = calculatedField;

			} else if (controlType.equals("DSCalculatedField")) {
				button = new DSCalculatedField(button, obj, this);

			} else if (controlType.equals("DatetimeInput")) {

				DatetimeInput input = new DatetimeInput(button, obj);
				button = input;
				if (nameJE != null) {
					input.setName(nameJE.getAsString());
				}

				if (fieldId != null) {
					input.setFieldId(FieldId.parseFromJson(fieldId));
				}

				if (placeHolder != null) {
					input.setPlaceHolder(placeHolder.getAsString());
				}

			} else if (controlType.equals("DocumentUploadInput")) {
				DocumentUploadInput documentUploadInput = new DocumentUploadInput(button);
				button = documentUploadInput;

				if (urlFieldId != null) {
					documentUploadInput.setUrlFieldId(FieldId.parseFromJson(urlFieldId));
				}

				if (imageFieldId != null) {
					documentUploadInput.setImageFieldId(FieldId.parseFromJson(imageFieldId));
				}
				if (obj.has("cloudStorage")) {
					documentUploadInput.setCloudStorage(obj.get("cloudStorage").getAsString());
				}
				if (obj.has("useForImport")) {
					documentUploadInput.setUseForImport(obj.get("useForImport").getAsBoolean());
				}
				// The match is exact for "PDF" and case-insensitive for "any". Anything else,
				// including a missing key (read as ""), becomes INVALID. For example, "Any" gives
				// ANY while "pdf" gives INVALID.
				String documentType = "";
				if (obj.get("documentType") != null) {
					documentType = obj.get("documentType").getAsString();
				}
				if (documentType.equals("PDF")) {
					documentUploadInput.setDocumentType(DocumentUploadInput.DocumentType.PDF);
				} else if (documentType.equalsIgnoreCase("any")) {
					documentUploadInput.setDocumentType(DocumentUploadInput.DocumentType.ANY);
				} else {
					documentUploadInput.setDocumentType(DocumentUploadInput.DocumentType.INVALID);
				}
				// Turned on only when the key exists and equals 1.
				documentUploadInput.setShowActionForAddedElements(obj.has("showActionForAddedElements") && obj.get("showActionForAddedElements").getAsInt() == 1);

				if (obj.has("helpMode")) {
					// A help mode requires helpMessageUrl in the same object.
					documentUploadInput.setHelpMessageMode(HelpMessageMode.fromInt(obj.get("helpMode").getAsInt()));
					documentUploadInput.setHelpMessageUrl(obj.get("helpMessageUrl").getAsString());
				}

				JsonElement docUrlWebParamName = obj.get("docUrlWebParamName");
				if (docUrlWebParamName != null) {
					documentUploadInput.setParameterName(docUrlWebParamName.getAsString());
				}
				documentUploadInput.setImageScaleType(ImageScaleType.parseFromJson(obj));

			} else if (controlType.equals("EmailPhotoButton")) {
				EmailPhotoButton emailPhotoButton = new EmailPhotoButton(button);
				button = emailPhotoButton;
				emailPhotoButton.setEmailAddress(emailAddress.getAsString());
				emailPhotoButton.setSubject(subject.getAsString());
			} else if (controlType.equals("PhotoInput")) {
				PhotoInput photoInput = new PhotoInput(button);
				button = photoInput;
				if (imageFieldId != null) {
					photoInput.setFieldId(FieldId.parseFromJson(imageFieldId));
				}
				if (nameJE != null) {
					photoInput.setName(nameJE.getAsString());
				}
				if (obj.has("allowedImageSource")) {

					// The integer is filtered down to the two known source bits. See
					// parseAllowedImageSources.
					int allowedActions = parseAllowedImageSources(obj);
					photoInput.setAllowedActions(allowedActions);
				}

				if (obj.has("default")) photoInput.setDefaultValue(obj.get("default").getAsString());

				if (obj.has("resolution")) {
					photoInput.setResolution(obj.get("resolution").getAsInt());
				}

				// allowMemos is required for photo inputs, and only 1 allows memos.
				boolean allowMemos = 1 == obj.get("allowMemos").getAsInt();
				photoInput.setAllowMemos(allowMemos);
				photoInput.setImageScaleType(ImageScaleType.parseFromJson(obj));

			} else if (controlType.equals("LocationInput")) {
				LocationInput locationInput = new LocationInput(button);
				button = locationInput;

				// These four location keys are required, and only the string "1" includes a map
				// image.
				locationInput.setAddressParameterName(obj.get("addressParameterName").getAsString());
				locationInput.setIncludeMapImage("1".equals(obj.get("includeMapImage").getAsString()));
				locationInput.setLatitudeParameterName(obj.get("latitudeParameterName").getAsString());
				locationInput.setLongitudeParameterName(obj.get("longitudeParameterName").getAsString());

				JsonElement mapImageParameterName = obj.get("mapImageParameterName");

				if (nameJE != null) {
					locationInput.setName(nameJE.getAsString());
				}
				if (mapImageParameterName != null) {
					locationInput.setMapImageParameterName(mapImageParameterName.getAsString());
				}

				if (locationFieldId != null) {
					locationInput.setLocationFieldId(FieldId.parseFromJson(locationFieldId));
				}

				if (addressFieldId != null) {
					locationInput.setAddressFieldId(FieldId.parseFromJson(addressFieldId));
				}

				JsonElement mapImageFieldId = obj.get("mapImageFieldId");
				if (mapImageFieldId != null) {
					locationInput.setMapImageFieldId(FieldId.parseFromJson(mapImageFieldId));
				}

				if (obj.get("default") != null) {
					locationInput.setDefaultValue("<user.location>".equals(obj.get("default").getAsString()));
					locationInput.setDefaultValue(obj.get("default").getAsString());
				}
				locationInput.setImageScaleType(ImageScaleType.parseFromJson(obj));

			} else if (controlType.equals("BarCodeInput") || controlType.equals("QRCodeInput")) {
				CodeInput codeInput = new CodeInput(button);
				button = codeInput;

				// Barcode and QR inputs share CodeInput, and the flag marks the QR variant.
				// imageParameterName is required for both.
				if (controlType.equals("QRCodeInput")) {
					codeInput.setQRCode(true);
				}
				codeInput.setParameterImageName(imageParameterName.getAsString());

				if (codeDataFieldId != null) {
					codeInput.setCodeDataFieldId(FieldId.parseFromJson(codeDataFieldId));
				}
				if (codeImageFieldId != null) {
					codeInput.setCodeImageFieldId(FieldId.parseFromJson(codeImageFieldId));
				}
				if (nameJE != null) {
					codeInput.setName(nameJE.getAsString());
				}
				if (cameraJE != null) {
					// Only the value "front" selects the front camera. Any other value selects the
					// back one.
					codeInput.setUseFrontCamera(("front".equals(cameraJE.getAsString())));
				}
				codeInput.setImageScaleType(ImageScaleType.parseFromJson(obj));

			} else if (controlType.equals("CustomButton")) {

				// A custom button requires initNavigationBarTitle. Its children come from
				// parsePages, as one flat list or as pages.
				CustomButton customButton = new CustomButton(button);
				button = customButton;
				customButton.setTitle(initNavigationBarTitle.getAsString());

				parsePages(customButton, obj, gson);
				if (obj.has("availableForSubscribersOnly")) {
					customButton.setAvailableForSubscribersOnly(obj.get("availableForSubscribersOnly").getAsInt() == 1);
				}
			} else if (controlType.equals("MultipleChoiceList")) {
				MultipleChoiceList multipleChoiceList = new MultipleChoiceList(button, obj, this);
				button = multipleChoiceList;

				if (nameJE != null) {
					multipleChoiceList.setName(nameJE.getAsString());
				}
				if (fieldId != null) {
					multipleChoiceList.setFieldId(FieldId.parseFromJson(fieldId));
				}

				if (placeHolder != null) {
					multipleChoiceList.setPlaceHolder(placeHolder.getAsString());
				}
			} else if (controlType.equals("NearbyNoCategoriesButton")) {
				// The screen takes the configured id and the button a guid. The screen shows items
				// through the shared "nearby-item" control registered by addAdditionalControl, and
				// falls back to a fixed image URL when no image is given.
				NearbyNoCategoriesButton nearbyNoCategoriesButton = new NearbyNoCategoriesButton(button.getControlId());
				button.setControlId(Utils.guid());
				nearbyNoCategoriesButton.setControlType(ControlType.FULL_SCREEN);

				nearbyNoCategoriesButton.setDataSource(obj.get("dataSource").getAsString());

				JsonElement searchText = obj.get("searchText");
				if (searchText != null) {
					nearbyNoCategoriesButton.setSearchText(searchText.getAsString());
				}

				nearbyNoCategoriesButton.setTitle(initNavigationBarTitle.getAsString());
				button.setTitle(initNavigationBarTitle.getAsString());
				if (imageUrl != null) {
					nearbyNoCategoriesButton.setImageUrl(imageUrl.getAsString());
				} else {
					nearbyNoCategoriesButton.setImageUrl("http://storage.example/temp/app.png");
				}
				if (titleJE != null) {
					nearbyNoCategoriesButton.setLabel(titleJE.getAsString());
				}
				nearbyNoCategoriesButton.setControl(controlMap.get("nearby-item"));

				addControlToControlMap(nearbyNoCategoriesButton);

				JsonElement forceResultMatch = obj.get("forceResultMatch");
				if (forceResultMatch != null) {
					nearbyNoCategoriesButton.setExcludeFromSearch(forceResultMatch.getAsString());
				}

				button.setControl(nearbyNoCategoriesButton);
			} else if (controlType.equals("NearbyButton")) {
				// Same id swap as above. This screen is linked to the shared
				// "nearby-bisiness-list" control, and initNavigationBarTitle is required.
				NearbyButton nearbyButton = new NearbyButton(button.getControlId());
				button.setControlId(Utils.guid());
				nearbyButton.setControlType(ControlType.FULL_SCREEN);
				nearbyButton.setDataSource(obj.get("dataSource").getAsString());

				nearbyButton.setTitle(initNavigationBarTitle.getAsString());
				button.setTitle(initNavigationBarTitle.getAsString());

				if (tabType != null) {
					nearbyButton.setTabType(tabType.getAsString());
				}
				if (tabId != null) {
					nearbyButton.setTabId(tabId.getAsString());
				}

				if (imageUrl != null) {
					nearbyButton.setImageUrl(imageUrl.getAsString());
				} else {
					nearbyButton.setImageUrl("http://storage.example/temp/app.png");
				}
				if (titleJE != null) {
					nearbyButton.setLabel(titleJE.getAsString());
				}
				nearbyButton.setControl(controlMap.get("nearby-bisiness-list"));

				addControlToControlMap(nearbyButton);
				button.setControl(nearbyButton);
			} else if (controlType.equals("SearchButton")) {
				// The search screen takes the configured id. searchType is required: "business"
				// links results to the shared "nearby-item" control, and any other type to the
				// shared "web-item" browser.
				SearchButton searchButton = new SearchButton(button.getControlId());
				button.setControlId(Utils.guid());
				searchButton.setControlType(ControlType.FULL_SCREEN);

				JsonElement findDestinationText = obj.get("findDestinationText");
				if (findDestinationText != null) {
					searchButton.setFindDestinationText(findDestinationText.getAsString());
				}
				JsonElement forceResultMatch = obj.get("forceResultMatch");
				if (forceResultMatch != null) {
					searchButton.setForceResultMatch(forceResultMatch.getAsString());
				}
				JsonElement searchRestrictionText = obj.get("searchRestrictionText");
				if (searchRestrictionText != null) {
					searchButton.setSearchRestrictionText(searchRestrictionText.getAsString());
				}
				searchButton.setSearchType(obj.get("searchType").getAsString());
				JsonElement showOnlineSwitch = obj.get("showOnlineSwitch");
				if (showOnlineSwitch != null) {
					searchButton.setShowOnlineSwitch(showOnlineSwitch.getAsString());
				}
				JsonElement showSearchBar = obj.get("showSearchBar");
				if (showSearchBar != null) {
					searchButton.setShowSearchBar(showSearchBar.getAsString());
				}
				JsonElement websiteUrl = obj.get("websiteUrl");
				if (websiteUrl != null) {
					searchButton.setWebsiteUrl(websiteUrl.getAsString());
				}

				if ("business".equals(searchButton.getSearchType())) {
					searchButton.setControl(controlMap.get("nearby-item"));
				} else {
					searchButton.setControl(controlMap.get("web-item"));
				}
				addControlToControlMap(searchButton);
				button.setControl(searchButton);
			} else if (controlType.equals("AdvancedListButton") || controlType.equals("AdvancedGalleryButton") || controlType.equals("AdvancedMapButton")
					|| controlType.equals("FormReportListButton") || controlType.equals("TableSelectionInput") || controlType.equals("ShoppingCartControl")
					|| controlType.equals("CalendarButton")) {

				// All seven types are handled by parseAdvancedControl, which may return the base
				// button or the advanced control itself.
				button = parseAdvancedControl(controlType, obj, button, gson);

			} else if (controlType.equals("QRScannerButton")) {
				QRScannerButton scannerButton = new QRScannerButton(button.getControlId());
				button.setControlId(Utils.guid());
				scannerButton.setControlType(ControlType.FULL_SCREEN);

				// These three keys are required, and only the string "1" turns each flag on. The
				// scanner links to the shared "scanner-detail" control.
				scannerButton.setLoadQRCodeList("1".equals(obj.get("loadQRCodeList").getAsString()));
				scannerButton.setShowScanButton("1".equals(obj.get("showScanButton").getAsString()));
				scannerButton.setNotShowActions("1".equals(obj.get("notShowActions").getAsString()));

				scannerButton.setControl(controlMap.get("scanner-detail"));

				if (cameraJE != null) {
					scannerButton.setUseFrontCamera(("front".equals(cameraJE.getAsString())));
				}

				addControlToControlMap(scannerButton);

				button.setControl(scannerButton);
			} else if (controlType.equals("QRCodeButton")) {

				// qrCodeContent and qrCodeImageUrl are required, and the button is linked to the
				// shared "scanner-detail" control.
				QRCodeButton qrCodeButton = new QRCodeButton(button);
				button = qrCodeButton;

				qrCodeButton.setQrCodeContent(obj.get("qrCodeContent").getAsString());
				qrCodeButton.setQrCodeImageUrl(obj.get("qrCodeImageUrl").getAsString());

				qrCodeButton.setControl(controlMap.get("scanner-detail"));
			} else if (controlType.equals("DrawingButton")) {
				DrawingButton drawingButton = new DrawingButton(button.getControlId());
				button.setControlId(Utils.guid());
				drawingButton.setControlType(ControlType.FULL_SCREEN);

				addControlToControlMap(drawingButton);
				button.setControl(drawingButton);
			} else if (controlType.equals("DrawingInput")) {
				DrawingInput drawingInput = new DrawingInput(button);
				button = drawingInput;
				// DrawingInput requires a name key.
				drawingInput.setName(nameJE.getAsString());
				if (imageFieldId != null) {
					drawingInput.setFieldId(FieldId.parseFromJson(imageFieldId));
				}
				if (obj.has("default")) drawingInput.setDefaultValue(obj.get("default").getAsString());
				drawingInput.setImageScaleType(ImageScaleType.parseFromJson(obj));
			} else if (controlType.equals("CalculatorButton")) {
				// Calculator buttons require formView and put all of its controls on a single page
				// of a form flagged as calculator.
				UniversalFormControl universalFormControl = new UniversalFormControl(button);
				button = universalFormControl;
				universalFormControl.setCalculator(true);

				JsonObject formViewJO = formView.getAsJsonObject();
				if (formViewJO.has("initNavigationBarTitle")) {
					universalFormControl.setTitle(formViewJO.get("initNavigationBarTitle").getAsString());
				}

				List<Control> controls = parseControls(formViewJO, gson);

				List<SnappiiPage> pages = new ArrayList<>();
				SnappiiPage page = new SnappiiPage();
				page.setControls(controls);
				pages.add(page);
				universalFormControl.setPages(pages);

			} else if (controlType.equals("TableInput")) {
				// A table input is always shown as a frame, and it requires a name key.
				TableInput tableInput = new TableInput(button);
				button = tableInput;
				tableInput.parseFromJson(obj, this, gson);

				tableInput.setControlType(ControlType.FRAME);
				tableInput.setName(nameJE.getAsString());
			} else if (controlType.equals("ClearButton")) {
				// The config type "ClearButton" produces a ResetButton, while the type "Clear"
				// produces a ClearButton.
				ResetButton resetButton = new ResetButton(button);
				button = resetButton;
			} else if (controlType.equals("Clear")) {
				ClearButton clearButton = new ClearButton(button);
				button = clearButton;

			} else if (controlType.equals("TrackingButton")) {
				// The tracking buttons read their own settings first. A dataSourceId key then sets
				// the data source id.
				TrackingButton trackingButton = new TrackingButton(button);
				button = trackingButton;
				trackingButton.fromJson(obj, this);
				if (dataSourceId != null) {
					trackingButton.setDatasourceId(dataSourceId.getAsInt());
				}
			} else if (controlType.equals("StopTrackingButton")) {
				StopTrackingButton stopTrackingButton = new StopTrackingButton(button);
				button = stopTrackingButton;
				stopTrackingButton.fromJson(obj, this);
				if (dataSourceId != null) {
					stopTrackingButton.setDatasourceId(dataSourceId.getAsInt());
				}
			} else if (controlType.equals("ForgotPasswordButton")) {
				ForgotPasswordButton forgotPasswordButton = new ForgotPasswordButton(button);
				button = forgotPasswordButton;

			} else if (controlType.equals("BooleanInput")) {
				BooleanInput booleanInput = new BooleanInput(button, obj);
				button = booleanInput;
				if (fieldId != null) {
					booleanInput.setFieldId(FieldId.parseFromJson(fieldId));
				}
				if (nameJE != null) {
					booleanInput.setName(nameJE.getAsString());
				}

			} else if (controlType.equals("LogoutButton")) {
				LogoutButton logoutButton = new LogoutButton(button);
				button = logoutButton;

				if (mode != null) {
					logoutButton.setMode(mode.getAsString());
				}

				// Only the integer 1 asks the user to confirm before logging out.
				if (obj.has("needConfirmation")) {
					logoutButton.setNeedConfirmation(obj.get("needConfirmation").getAsInt() == 1);
				}

				if (operationName != null) {
					logoutButton.setOperationName(operationName.getAsString());
				}
				if (consumerId != null) {
					logoutButton.setConsumerId(consumerId.getAsInt());
				}

			} else if (controlType.equals("RemoveAccountButton")) {
				RemoveAccountButton removeAccountButton = new RemoveAccountButton(button);
				button = removeAccountButton;

			} else if (controlType.equals("SubmitButton")) {
				SubmitButton submitButton = new SubmitButton(button);
				button = submitButton;

				// Without a mode the submit button uses "General". ignoreValidation and
				// showMessages are on only when equal to 1.
				if (mode != null) {
					submitButton.setSubmitMode(mode.getAsString());
				} else {
					submitButton.setSubmitMode("General");
				}

				JsonElement ignoreValidation = obj.get("ignoreValidation");
				if (ignoreValidation != null) {
					submitButton.setIgnoreValidation(ignoreValidation.getAsInt() == 1);
				}

				if (showMessages != null) {
					submitButton.setShowMessages(showMessages.getAsInt() == 1);
				}

				JsonElement command = obj.get("command");
				if (command != null) {
					submitButton.setCustomCommand(command.getAsString());
				}

			} else if (controlType.equals("PDFViewer")) {
				// A type of "view" turns the control into a full-screen PDF viewer that replaces
				// the button. Otherwise it stays a PDF button with an optional second icon.
				if (type != null && "view".equals(type.getAsString())) {

					PDFViewerControl pdfViewerControl = new PDFViewerControl(button);
					button = pdfViewerControl;
					pdfViewerControl.setControlType(ControlType.FULL_SCREEN);

					if (urlValue != null) {
						pdfViewerControl.setUrl(urlValue.getAsString());
					}
					if (fieldId != null) {
						pdfViewerControl.setFieldId(FieldId.parseFromJson(fieldId));
					}

					JsonElement icon2 = obj.get("icon2");
					if (icon2 != null) {
						pdfViewerControl.setIcon2(icon2.getAsString());
					}
				} else {
					PDFButton pdfButton = new PDFButton(button);
					button = pdfButton;

					JsonElement icon2 = obj.get("icon2");
					if (icon2 != null) {
						pdfButton.setImageUrl2(icon2.getAsString());
					}

					if (urlValue != null) {
						pdfButton.setUrl(urlValue.getAsString());
					}
					if (fieldId != null) {
						pdfButton.setFieldId(FieldId.parseFromJson(fieldId));
					}
				}
			} else if (controlType.equals("UniversalFormButton") || controlType.equals("FormButton")
					|| "SignupFormButton".equals(controlType)
					|| "LoginFormButton".equals(controlType)
					|| "PDFormButton".equals(controlType)
					|| "PaymentFormButton".equals(controlType)) {
				// All form button types share this branch. The subclass is chosen by type, and
				// plain and legacy "FormButton" types use UniversalFormControl.
				UniversalFormControl universalFormControl;

				if (controlType.equals("LoginFormButton")) {
					universalFormControl = new LoginControl(button);
				} else if (controlType.equals("SignupFormButton")) {
					universalFormControl = new SignUpControl(button);
				} else if ("PDFormButton".equals(controlType)) {
					universalFormControl = new PdfFormControl(button, obj);
				} else if ("PaymentFormButton".equals(controlType)) {
					universalFormControl = new PaymentControl(button, obj);
				} else {
					universalFormControl = new UniversalFormControl(button);
				}
				if (obj.has("availableForSubscribersOnly")) {
					universalFormControl.setAvailableForSubscribersOnly(obj.get("availableForSubscribersOnly").getAsInt() == 1);
				}
				if (obj.has("freeFormSubmits")) {
					universalFormControl.setFreeSubmissionsLimit(obj.get("freeFormSubmits").getAsInt());
				}

				parsePdfFormSettingsForUniversalForm(obj, universalFormControl);

				// formView is required. Pages, percent display and the navigation title are read
				// from it, while the other form flags come from the button object itself.
				JsonObject formViewJO = formView.getAsJsonObject();
				parseCommonFormParameters(universalFormControl, obj, formViewJO);
				parsePages(universalFormControl, formViewJO, gson);
				JsonElement title = formViewJO.get("initNavigationBarTitle");

				button.setTitle(title.getAsString());
				universalFormControl.setTitle(title.getAsString());

				// The form may have no action list yet, so a new one is created before the
				// configured submit actions are appended.
				List<FormAction> actions = universalFormControl.getActions();
				if (actions == null) {
					actions = new ArrayList<>();
				}

				actions.addAll(parseSubmitActions(formViewJO));

				// The built-in sign-up, login or payment action goes to index 0, ahead of the
				// configured actions. For example, configured [save, email] on a login form become
				// [submitLogin, save, email].
				if ("SignupFormButton".equals(controlType)) {
					FormAction action = new FormAction("submitSignUp");
					actions.add(0, action);
				} else if ("LoginFormButton".equals(controlType)) {
					FormAction action = new FormAction("submitLogin");
					actions.add(0, action);
				} else if ("PaymentFormButton".equals(controlType)) {
					FormAction action = new FormAction("submitPayment");
					actions.add(0, action);
				}

				universalFormControl.setActions(actions);

				// Runs after the data sources are parsed, because it matches against this config's
				// data sources.
				if (universalFormControl instanceof PdfFormControl) {
					((PdfFormControl) universalFormControl).matchDataSourceTypes(this);
				}
				// isDefaultForm must be 1 to mark a default login form. A "Custom" mode in
				// formView also reads an optional operation name and consumer id.
				if (universalFormControl instanceof LoginControl) {
					((LoginControl) universalFormControl).setDefaultForm(obj.get("isDefaultForm") != null && obj.get("isDefaultForm").getAsInt() == 1);

					if (formViewJO.has("mode") && "Custom".equals(formViewJO.get("mode").getAsString())) {
						((LoginControl) universalFormControl).setLoginMode("Custom");

						if (formViewJO.has("operationName")) {
							((LoginControl) universalFormControl).setOperationName(formViewJO.get("operationName").getAsString());
						}
						if (formViewJO.has("consumerId")) {
							((LoginControl) universalFormControl).setConsumerId(formViewJO.get("consumerId").getAsString());
						}
					}
				}

				if (universalFormControl instanceof SignUpControl && ((SignUpControl) universalFormControl).isDefaultForm()) {
					defaultSignUpFormId = universalFormControl.getControlId();
				} else if (universalFormControl instanceof LoginControl && ((LoginControl) universalFormControl).isDefaultForm()) {
					defaultLoginFormId = universalFormControl.getControlId();
				}
				// Invisible mode is on only when useInvisibleFormMode equals 1.
				universalFormControl.setUseInvisibleFormMode(obj.get("useInvisibleFormMode") != null && obj.get("useInvisibleFormMode").getAsInt() == 1);

				if (obj.has("confirmSubmitPopup")) {
					JsonObject popup = obj.get("confirmSubmitPopup").getAsJsonObject();
					SubmitConfirmationSettings submitConfirmationSettings = gson.fromJson(popup, SubmitConfirmationSettings.class);
					universalFormControl.setPopupSettings(submitConfirmationSettings);
				}
				// Only the first invisible universal form with useAutoSubmission equal to 1
				// becomes the auto-update form. Later ones do not replace it.
				if ("UniversalFormButton".equals(controlType) && universalFormControl.isUseInvisibleFormMode()) {
					boolean useAutoSubmission = obj.has("useAutoSubmission") && (obj.get("useAutoSubmission").getAsInt() == 1);
					if (useAutoSubmission && autoUpdateFormId == null) {
						autoUpdateFormId = universalFormControl.getControlId();
					}
				}
				// Only these two types read the frame type, report sharing and auto-fill settings.
				// Other forms keep their defaults.
				if (controlType.equals("UniversalFormButton") || controlType.equals("PDFormButton")) {
					parseFormFrameType(universalFormControl, obj);
					parseShareReportSettings(universalFormControl, obj);
					parseAutoFillSettings(universalFormControl, obj);
				}

				// Sort and filter settings are read only when the form has an action that submits
				// to a data source, whose id is used to resolve the filter fields.
				FormAction action = universalFormControl.getDataSourceAction();
				if (action != null) {
					parseDatasourceSubmitSortAndFilter(universalFormControl, obj, action);
				}

				// In button view a PDF form stays behind a launcher button: the form keeps the
				// configured id and becomes full screen, and its formulas are cleared because the
				// button now carries them. In every other frame type the form itself is forced
				// full screen and returned.
				if (universalFormControl instanceof PdfFormControl) {
					if (universalFormControl.getFrameType() == UniversalForm.FrameType.BUTTON_VIEW) {
						button.setControl(universalFormControl);
						button.setControlId(Utils.guid());
						addControlToControlMap(universalFormControl);

						universalFormControl.setFrameType(UniversalForm.FrameType.FULLSCREEN_VIEW);
						universalFormControl.setControlType(ControlType.FULL_SCREEN);
						universalFormControl.setEnablingFormula(null);
						universalFormControl.setViewingFormula(null);
					} else {
						universalFormControl.setFrameType(UniversalForm.FrameType.FULLSCREEN_VIEW);
						universalFormControl.setControlType(ControlType.FULL_SCREEN);

						button = universalFormControl;
					}
				} else {
					button = universalFormControl;
				}

			} else if (controlType.equals("ShareButton")) {
				ShareButton shareButton = new ShareButton(button);
				button = shareButton;

				// emailAddress, subject, message and shareOptions are required. Empty option
				// strings are skipped.
				shareButton.setEmailAddress(emailAddress.getAsString());
				shareButton.setSubject(subject.getAsString());
				shareButton.setMessage(obj.get("message").getAsString());

				JsonElement shareOptions = obj.get("shareOptions");
				if (shareOptions.isJsonArray()) {
					JsonArray options = shareOptions.getAsJsonArray();

					for (int i = 0; i < options.size(); i++) {
						String optionStr = options.get(i).getAsString();
						if (optionStr.length() > 0) {
							shareButton.getShareOptions().add(optionStr);
						}
					}
				}

				JsonElement isAttachScreenshot = obj.get("isAttachScreenshot");
				// Each of these two flags is on only when its key equals 1.
				shareButton.setAttachScreenshot(isAttachScreenshot != null && isAttachScreenshot.getAsInt() == 1);

				JsonElement sharePredefinedOnly = obj.get("sharePredefinedOnly");
				shareButton.setSharePredefinedOnly(sharePredefinedOnly != null && sharePredefinedOnly.getAsInt() == 1);
			} else if (controlType.equals("SelectContactButton")) {
				SelectContactButton contactButton = new SelectContactButton(button);
				button = contactButton;
				if (obj.get("formulaFields") != null) {
					contactButton.setFieldsFromJsonArray(obj.get("formulaFields").getAsJsonArray());
				}
			} else if (controlType.equals("SubscriptionButton")) {
				SubscriptionButton subscriptionButton = new SubscriptionButton(button);
				button = subscriptionButton;
				JsonElement googlePlayProductId = obj.get("googlePlayProductId");
				if (googlePlayProductId != null) {
					subscriptionButton.setProductId(googlePlayProductId.getAsString());
				}
			} else if (controlType.equals("CalculateButton")) {
				CalculateButton calculateButton = new CalculateButton(button);
				button = calculateButton;
				if (obj.has("calculateFields")) {
					// Each entry is a field id that this button recalculates.
					JsonArray fields = obj.get("calculateFields").getAsJsonArray();
					for (int i = 0; i < fields.size(); i++) {
						String fieldId1 = fields.get(i).getAsString();
						calculateButton.getCalculatedFieldsId().add(fieldId1);
					}
				}

			} else if (controlType.equals("GetDirectionsButton")) {
				GetDirectionsButton getDirectionsButton = new GetDirectionsButton(button);
				button = getDirectionsButton;

				if (locationFieldId != null) {
					getDirectionsButton.setLocationFieldId(FieldId.parseFromJson(locationFieldId));
				}

			} else if (controlType.equals("NavigationButton")) {
				NavigationButton navigationButton = new NavigationButton(button);
				button = navigationButton;
				// The target id comes from navigationPath. The button is collected so that
				// fixControlsIdsForNavigationButtons can redirect it once all tabs are parsed.
				JsonObject referTo = obj.getAsJsonObject("navigationPath");
				if (referTo != null) {
					navigationButton.setReferControlId(referTo.get("controlId").getAsString());
				}
				this.navigationButtons.add(navigationButton);
			} else if (controlType.equals("AddToFavoritesButton")) {
				AddToFavoritesButton favoritesButton = new AddToFavoritesButton(button, obj, this);
				button = favoritesButton;
			} else if (controlType.equals("SelectButton")) {
				button = new SelectButton(button, obj);
			} else if (controlType.equals("DataUploadButton")) {
				button = new FileUploadInput(button, obj, this);
			} else if ("ChartButton".equals(controlType)) {
				ChartControl chartControl = new ChartControl(button, obj, this);
				// A "fullScreenView" chart replaces the button. "framedView" replaces it as a
				// frame with an optional image field. Any other frame type keeps the button as a
				// launcher, and the chart, holding the configured id, loses its formulas.
				if ("fullScreenView".equals(frameType)) {
					chartControl.setControlType(ControlType.FULL_SCREEN);
					button = chartControl;
				} else if ("framedView".equals(frameType)) {
					chartControl.setControlType(ControlType.FRAME);
					if (imageFieldId != null) {
						chartControl.setFieldId(FieldId.parseFromJson(imageFieldId));
					}
					button = chartControl;
				} else {

					chartControl.setControlType(ControlType.FULL_SCREEN);
					chartControl.setEnablingFormula(null);
					chartControl.setViewingFormula(null);
					addControlToControlMap(chartControl);
					button.setControlId(Utils.guid());
					button.setControl(chartControl);
				}
			} else if ("ReminderButton".equals(controlType)) {
				// The reminder is always a full-screen control. It replaces the button only in
				// fullScreenView; otherwise the button launches it by the configured id, and the
				// reminder's formulas are cleared.
				ReminderButton reminderButton = new ReminderButton(button);
				reminderButton.setControlType(ControlType.FULL_SCREEN);
				if ("fullScreenView".equals(frameType)) {
					button = reminderButton;
				} else {
					reminderButton.setEnablingFormula(null);
					reminderButton.setViewingFormula(null);
					addControlToControlMap(reminderButton);
					button.setControlId(Utils.guid());
					button.setControl(reminderButton);
				}
			} else if ("RadioInput".equals(controlType)) {
				RadioInput radioInput = new RadioInput(button, obj, this);
				button = radioInput;
				if (nameJE != null) {
					radioInput.setName(nameJE.getAsString());
				}
			} else if ("RadioGroup".equals(controlType)) {
				RadioGroup radioGroup = new RadioGroup(button, obj, this);
				button = radioGroup;
				if (fieldId != null) {
					radioGroup.setFieldId(FieldId.parseFromJson(fieldId));
				}
				if (nameJE != null) {
					radioGroup.setName(nameJE.getAsString());
				}
			} else if ("SectionBreak".equals(controlType)) {
				SectionBreaker sectionBreaker = new SectionBreaker(button);
				button = sectionBreaker;
				sectionBreaker.parseFromJson(obj);
			} else if ("MultilineEntry".equals(controlType)) {
				MultilineEntryInput multilineEntryInput = new MultilineEntryInput(button);
				button = multilineEntryInput;
				multilineEntryInput.parseFromJson(obj, this, gson);

				multilineEntryInput.setControlType(ControlType.FRAME);
				if (nameJE != null) {
					multilineEntryInput.setName(nameJE.getAsString());
				}
			} else if ("AddToCartButton".equals(controlType)) {
				button = new AddToCartButton(button, obj);
			} else if ("AdvancedLabel".equals(controlType)) {
				// The base button is discarded for this type. Gson builds the label straight from
				// the JSON, and its theme font is added to the font set.
				AdvancedLabel advancedLabel = gson.fromJson(obj, AdvancedLabel.class);
				button = advancedLabel;
				TextLabelTheme theme = advancedLabel.getTextLabelTheme();
				if (theme != null) {
					addFont(theme.getFontName());
				}
				advancedLabel.setEnablingFormula(enabilingFormula);
				advancedLabel.setViewingFormula(viewingFormula);
			} else if ("MultiTab".equals(controlType)) {
				// The tab pages use the extended page parser, and the tab font is recorded.
				MultiTabControl multiTab = gson.fromJson(obj, MultiTabControl.class);
				button = multiTab;
				multiTab.setControlType(ControlType.FRAME);
				multiTab.setPages(parseSnappiiPage(new SnappiiPageExtendedParser(), obj, gson));
				multiTab.setEnablingFormula(enabilingFormula);
				multiTab.setViewingFormula(viewingFormula);
				addFont(multiTab.getTabFontName());
			} else if ("MultiplePhotoInput".equals(controlType)) {
				MultiplePhotoInput multiPhoto = gson.fromJson(obj, MultiplePhotoInput.class);
				button = multiPhoto;
				multiPhoto.setEnablingFormula(enabilingFormula);
				multiPhoto.setViewingFormula(viewingFormula);
				if (fieldId != null) {
					multiPhoto.setFieldId(FieldId.parseFromJson(fieldId));
				}
			}
			// Registers the returned object under its final id. For launcher branches that is the
			// button's guid, since the target was registered under the configured id earlier.
			this.addControlToControlMap(button);
			if (button instanceof FormInput) {
				FormInput formInput = (FormInput) button;
				// Shared form-input properties are read for every FormInput result, whichever
				// branch produced it.
				FormInput.parseFromJson(obj, formInput);

				if (formInput instanceof TextInput) {
					TextInput textInput = (TextInput) formInput;
					DataType dataType = textInput.getDataType();
					List<Validation> validations = textInput.getValidations();
					// Validations follow the data type. A maxValue of 0 means no limit, so NUMBER
					// and TEXT get no bound then. For example, TEXT with maxValue 40 adds a
					// 40-character limit. A password is checked for strength only on sign-up
					// fields, and CUSTOM uses the instruction's regex only when it is non-empty.
					switch (dataType) {
						case NUMBER:
						case CURRENCY:
							if (textInput.getMaxValue() != 0) {
								validations.add(ValidationsFactory.maxNumber(BigDecimal.valueOf(textInput.getMaxValue())));
							}
							break;
						case EMAIL:
							validations.add(ValidationsFactory.email());
							break;
						case WEB_SITE:
							validations.add(ValidationsFactory.webAddress());
							break;
						case PHONE:
							validations.add(ValidationsFactory.phone());
							break;
						case TEXT:
							if (textInput.getMaxValue() != 0) {
								validations.add(ValidationsFactory.maxChars(textInput.getMaxValue()));
							}
							break;
						case CUSTOM:
							Instructions instructions = textInput.getInstructions();
							if (instructions != null && StringUtils.isNotEmpty(instructions.getValidationRegex())) {
								validations.add(ValidationsFactory.customRegex(instructions.getValidationRegex()));
							}
							break;
						case PASSWORD: {
							if (textInput.isSignupField()) {
								validations.add(ValidationsFactory.password());
							}
							break;
						}
						default:
							break;
					}
				}
			}

			// Applied to whatever object the branches returned. Each flag is on only when its key
			// equals 1.
			button.setSharingEnabled(isSharingEnabled != null && isSharingEnabled.getAsInt() == 1);
			button.setAutoMoveIfHidden(autoMoveOtherControlToFillSpaceEl != null && 1 == autoMoveOtherControlToFillSpaceEl.getAsInt());
			return button;
		} catch (IllegalArgumentException e) {
			throw e;
		} catch (Exception e) {
			// Wraps any other failure with the control's type, title and name. For example, a
			// TextInput titled "Email" gives "Invalid config. Cannot parse controls. Error at
			// TextInput  Email", with the original exception as its cause.
			String errorMessage = "Invalid config. Cannot parse controls. ";
			String controlError = "";
			if (obj != null && obj.has("controlType")) {
				controlError += obj.get("controlType").getAsString();
			}
			if (obj != null && obj.has("title")) {
				controlError += "  " + obj.get("title").getAsString();
			}
			if (obj != null && obj.has("name")) {
				controlError += "  " + obj.get("name").getAsString();
			}

			if (StringUtils.isNotEmpty(controlError)) errorMessage += "Error at " + controlError;
			Timber.e(obj.toString());
			IllegalArgumentException exception = new IllegalArgumentException(errorMessage);
			exception.initCause(e);
			throw exception;
		}
	}

	/**
	 * Copies the optional PDF template, and turns on view-as-PDF only for the exact string "true".
	 */
	private void parsePdfFormSettingsForUniversalForm(JsonObject obj, UniversalFormControl universalFormControl) {
		JsonElement pdfFormTemplate = obj.get("pdfTemplate");
		if (pdfFormTemplate != null) {
			universalFormControl.setPdfTemplate(pdfFormTemplate.getAsString());
		}
		JsonElement viewAsPdf = obj.get("viewAsPdf");
		if (viewAsPdf != null) {
			universalFormControl.setViewAsPdf("true".equals(viewAsPdf.getAsString()));
		}
	}

	/**
	 * Keeps only the prompt bit (1) and the library bit (2) of the configured value. For example,
	 * 7 gives 3, 2 gives 2, and 4 gives 0.
	 */
	private int parseAllowedImageSources(JsonObject obj) {
		final int allowedImageSource = obj.get("allowedImageSource").getAsInt();
		int allowed = 0;

		final int promptCode = 1;
		if ((allowedImageSource & promptCode) != 0) {
			allowed |= promptCode;
		}

		final int libraryCode = 2;
		if ((allowedImageSource & libraryCode) != 0) {
			allowed |= libraryCode;
		}
		return allowed;
	}

	/**
	 * Builds the full-screen map that a map button or Map tab opens. With neither a location field
	 * nor fixed locations it becomes a nearby map linked to the shared "nearby-item" control.
	 * Otherwise it is a MapButton with optional location and pin fields, and a fixed point when
	 * latitude and longitude are both present. The map keeps the configured id, the button gets a
	 * guid, and both share the title.
	 */
	private MapNearbyControl parseMapButton(JsonObject obj, SnappiiButton button, String controlId, String title, String locationFieldId) {
		MapNearbyControl mapControl;

		JsonElement locations = obj.get("locations");

		if (locationFieldId == null && locations == null) {
			mapControl = new MapNearbyControl(button.getControlId());
			mapControl.setControl(controlMap.get("nearby-item"));
		} else {
			mapControl = new MapButton(button.getControlId());
			if (locationFieldId != null) {
				((MapButton) mapControl).setLocationFieldId(locationFieldId.replace("<", "").replace(">", ""));
			}
			JsonElement pinFieldId = obj.get("pinFieldId");
			if (pinFieldId != null) {
				((MapButton) mapControl).setPinFieldId(pinFieldId.getAsString().replace("<", "").replace(">", ""));
			}
			if (locations != null) {
				JsonObject location = locations.getAsJsonObject();
				// A fixed point needs both coordinates. The text address is optional and becomes
				// the point's description.
				if (location.get("latitude") != null && location.get("longitude") != null) {
					SLocationValue locationValue = new SLocationValue();
					locationValue.setLatitude(location.get("latitude").getAsDouble());
					locationValue.setLongitude(location.get("longitude").getAsDouble());
					if (location.get("textAddress") != null) {
						locationValue.setDescription(location.get("textAddress").getAsString());
					}
					((MapButton) mapControl).setLocation(locationValue);
				}
			}
		}

		button.setControlId(Utils.guid());
		mapControl.setControlType(ControlType.FULL_SCREEN);

		if (controlId != null) {
			mapControl.setControlId(controlId);
		}
		if (title != null) {
			mapControl.setTitle(title);
			button.setTitle(title);
		}

		addControlToControlMap(mapControl);
		return mapControl;
	}

	/**
	 * Builds an advanced list, gallery, map, report list, table selection, shopping cart or
	 * calendar from the nested control object, which is required. It registers dynamic add, update
	 * and detail forms, then either hides the control behind the button or returns the control
	 * itself, depending on its control type.
	 */
	private SnappiiButton parseAdvancedControl(String controlType, JsonObject obj, SnappiiButton button, Gson gson) {
		JsonObject control = obj.get("control").getAsJsonObject();

		// Strips a trailing "Tab" and then a trailing "Button", so tab and button variants share a
		// case. For example, "AdvancedListTab" and "AdvancedListButton" both become
		// "AdvancedList", while "TableSelectionInput" and "ShoppingCartControl" pass through
		// unchanged.
		controlType = controlType.replaceAll("(Tab$)", "");
		controlType = controlType.replaceAll("(Button)$", "");

		AdvancedControlBase advancedControl;
		switch (controlType) {
			case "AdvancedList": {
				AdvancedListControl listControl = new AdvancedListControl(button);
				listControl.fromJson(control, this, gson);
				advancedControl = listControl;

				break;
			}
			case "AdvancedGallery": {
				AdvancedGalleryControl galleryControl = new AdvancedGalleryControl(button);
				galleryControl.fromJson(control, this, gson);
				advancedControl = galleryControl;

				break;
			}

			case "AdvancedMap": {
				AdvancedMapControl mapControl = new AdvancedMapControl(button);
				mapControl.fromJson(control, this, gson);
				advancedControl = mapControl;

				AdvancedMapToListWrapper mapListWrapper = new AdvancedMapToListWrapper(mapControl);
				addDynamicControl(mapListWrapper.getControlId(), mapListWrapper);
				mapControl.setListRepresentationControlId(mapListWrapper.getControlId());

				break;
			}
			case "FormReportList": {
				FormReportList formReportList = new FormReportList(button);
				formReportList.fromJson(control, this, gson);
				advancedControl = formReportList;
				break;
			}
			case "TableSelectionInput": {
				TableSelectionControl tableSelectionControl = new TableSelectionControl(button);
				tableSelectionControl.fromJson(control, this, gson);
				advancedControl = tableSelectionControl;
				break;
			}
			case "ShoppingCartControl": {
				ShoppingCart shoppingCart = new ShoppingCart(button);
				shoppingCart.fromJson(control, this, gson);
				advancedControl = shoppingCart;
				// showPayButton is required for a cart. With it on, the cart uses
				// paymentFormCtrlId when given, or else builds a default payment form from
				// standardPaymentFormView.
				shoppingCart.setShowPayButton(obj.get("showPayButton").getAsInt() == 1);

				if (shoppingCart.isShowPayButton()) {
					String formUniqueId = null;
					if (obj.has("paymentFormCtrlId")) {
						formUniqueId = obj.get("paymentFormCtrlId").getAsString();
					} else {
						// Uses the button's configured id, since the guid swap happens later. For
						// example, "cart1" gives "cart1_paymentform".
						formUniqueId = button.getControlId() + "_paymentform";
						JsonObject standardForm = obj.get("standardPaymentFormView").getAsJsonObject();
						PaymentControl standardSubmitForm = new PaymentControl(standardForm);
						standardSubmitForm.setControlId(formUniqueId);
						parsePages(standardSubmitForm, standardForm, gson);
						List<FormAction> actions = standardSubmitForm.getActions();
						FormAction action = new FormAction("submitPayment");
						actions.add(action);
						standardSubmitForm.setActions(actions);
						standardSubmitForm.setDefaultForm(true);
						standardSubmitForm.setTitle(standardForm.get("title").getAsString());

						addControlToControlMap(standardSubmitForm);
					}
					shoppingCart.setPaymentFormCtrlId(formUniqueId);

				}
				break;
			}
			case "Calendar": {
				CalendarButton calendarButton = new CalendarButton(button);
				calendarButton.fromJson(control, this, gson);
				advancedControl = calendarButton;
				break;
			}
			default: {
				// InvalidParameterException extends IllegalArgumentException, so getButtonFromObj
				// passes it on without wrapping.
				throw new InvalidParameterException("Unknown type of advanced control: " + controlType);
			}
		}

		if (obj.has("availableForSubscribersOnly")) {
			advancedControl.setAvailableForSubscribersOnly(obj.get("availableForSubscribersOnly").getAsInt() == 1);
		}

		// Each add and update form is registered as a dynamic control under an id with an "_add"
		// or "_update" suffix, and the control is pointed at that id. A custom form uses the
		// configured form id, so "form7" gives "form7_add". A default form uses the control's own
		// id, so "list1" gives "list1_add" and "list1_update".
		if (advancedControl.isCustomAddForm()) {
			String formCtrlId = advancedControl.getAddFormControlId();
			String uniqueAddFormId = formCtrlId + "_add";
			AdvancedControlCustomForm controlCustomAddForm = new AdvancedControlCustomForm(advancedControl, formCtrlId, DataSourceEnums.SubmissionType.ADD);
			addDynamicControl(uniqueAddFormId, controlCustomAddForm);
			advancedControl.setAddFormControlId(uniqueAddFormId);
		} else {
			String uniqueAddFormId = advancedControl.getControlId() + "_add";
			advancedControl.setAddFormControlId(uniqueAddFormId);
			AdvancedControlDefaultForm controlCustomAddForm = new AdvancedControlDefaultForm(advancedControl, DataSourceEnums.SubmissionType.ADD, uniqueAddFormId);
			addDynamicControl(uniqueAddFormId, controlCustomAddForm);
		}
		if (advancedControl.isCustomUpdateForm()) {
			String formCtrlId = advancedControl.getUpdateFormControlId();
			String uniqueUpdateFormId = formCtrlId + "_update";
			AdvancedControlCustomForm controlCustomAddForm = new AdvancedControlCustomForm(advancedControl, formCtrlId, DataSourceEnums.SubmissionType.UPDATE);
			addDynamicControl(uniqueUpdateFormId, controlCustomAddForm);
			advancedControl.setUpdateFormControlId(uniqueUpdateFormId);
		} else {
			String uniqueUpdateFormId = advancedControl.getControlId() + "_update";
			advancedControl.setUpdateFormControlId(uniqueUpdateFormId);
			AdvancedControlDefaultForm controlCustomAddForm = new AdvancedControlDefaultForm(advancedControl, DataSourceEnums.SubmissionType.UPDATE, uniqueUpdateFormId);
			addDynamicControl(uniqueUpdateFormId, controlCustomAddForm);
		}
		// A detail view wrapper is registered only when the control has detail view controls.
		if (advancedControl.getDetailViewControls() != null) {
			AdvancedControlDetailWrapper advancedDetailControlWrapper = new AdvancedControlDetailWrapper(advancedControl);
			addDynamicControl(advancedDetailControlWrapper.getControlId(), advancedDetailControlWrapper);
		}

		ControlType type = advancedControl.getControlType();
		// A control without a type is treated as full screen.
		if (type == null) {
			type = ControlType.FULL_SCREEN;
			advancedControl.setControlType(type);
		}
		switch (type) {

			// Full screen: the control keeps the configured id and is registered, the button gets
			// a guid and takes its ad settings from the nested control object, and the control's
			// formulas are cleared because the button carries them.
			case FULL_SCREEN: {
				button.setControlId(Utils.guid());
				addControlToControlMap(advancedControl);
				button.setControl(advancedControl);
				button.setAdSettings(AdSettings.parse(control));

				advancedControl.setEnablingFormula(null);
				advancedControl.setViewingFormula(null);
				break;
			}

			// Frame and invisible controls replace the button and are registered by the caller
			// under the configured id.
			case FRAME:
			case INVISIBLE: {
				button = advancedControl;
				break;
			}

			default:
				break;
		}
		// Map controls take the title from their annotation view; every other advanced control
		// uses its own title.
		String title = advancedControl instanceof AdvancedMapControl ? ((AdvancedMapControl) advancedControl).getAnnotationViewTitle() : advancedControl.getTitle();
		button.setTitle(title);

		return button;
	}

	public String getAppId() {
		return appId;
	}

	public String getRequestProcessorUrl() {
		return requestProcessorUrl;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public String getAppName() {
		return appName;
	}


	public float getInitTextSize() {
		return initTextSize;
	}

	public String getAppState() {
		return appState;
	}

	public void setAppState(String appState) {
		this.appState = appState;
	}

	public boolean getForceUpdate() {
		return forceUpdate;
	}

	public void setForceUpdate(boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}

	public String[] getRegistrationTypes() {
		return registrationTypes;
	}

	public String getMemberType() {
		return memberType;
	}

	public boolean isHasFavoritesTab() {
		return hasFavoritesTab;
	}

	public DataSource[] getDataSources() {
		return dataSources;
	}

	/**
	 * Searches the array parsed by parse and returns the first data source with the id, so the
	 * original of a remote source is found before its copy. A miss is logged and returns null.
	 */
	public DataSource getDataSourceById(int dataSourceId) {

		DataSource dataSource = null;

		for (DataSource ds : dataSources) {
			if (ds.getId() == dataSourceId) {
				dataSource = ds;
				break;
			}
		}

		if (dataSource == null) {
			Timber.e("Can't find DataSource with id = " + dataSourceId);
		}

		return dataSource;
	}

	public boolean isShowSettingsButtonOnFirstTab() {
		return showSettingsButtonOnFirstTab;
	}

	public boolean isShowLoginButtonOnFirstTab() {
		return showLoginButtonOnFirstTab;
	}

	public String getBackButtonFunction() {
		return backButtonFunction;
	}

	/**
	 * Looks in controlMap first and falls back to a dynamic factory. The factory result is not
	 * stored in controlMap here. The cast is unchecked, so a wrong T fails later with a
	 * ClassCastException at the caller.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Control> T getControlById(String id) {
		T control = (T) controlMap.get(id);
		if (control == null) {
			DynamicControl dynamicControl = dynamicControls.get(id);
			if (dynamicControl != null) {
				control = (T) dynamicControl.getControl(this);
			}
		}
		return control;
	}

	/**
	 * A duplicate id is logged with both controls' details and then overwritten, so the latest
	 * control wins.
	 */
	public void addControlToControlMap(Control control) {
		if (controlMap.containsKey(control.getControlId())) {
			logControlIdCopy(control, controlMap.get(control.getControlId()));
		}
		controlMap.put(control.getControlId(), control);
	}

	/**
	 * Any failure while building the log text is itself logged and swallowed, so a duplicate never
	 * aborts parsing.
	 */
	private void logControlIdCopy(Control newControl, Control prevControl) {
		try {
			Timber.e("Control ID copy. New control: " + LogUtils.makeLogInfoForControl(newControl) + "\tPrev control: " + LogUtils.makeLogInfoForControl(prevControl));
		} catch (Exception e) {
			Timber.e(e, "Control ID copy. Error: " + e.getMessage());
		}
	}

	/**
	 * A duplicate id is logged and ignored, so the first factory registered stays in use.
	 */
	public void addDynamicControl(String id, DynamicControl dynamicControl) {
		if (!dynamicControls.containsKey(id)) {
			dynamicControls.put(id, dynamicControl);
		} else {
			Timber.e("Dynamic control ID copy " + dynamicControl);
		}
	}

	public Map<String, Control> getControlMap() {
		return controlMap;
	}

	public String getUserId() {
		return userId;
	}

	public String getFontsUrl() {
		return fontsUrl;
	}

	public int getAppDbId() {
		return appDbId;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getLanguage() {
		return language;
	}

	public String getStringsVersion() {
		return stringsVersion;
	}

	public NavigationSettings getNavigationSettings() {
		return navigationSettings;
	}

	public void setNavigationSettings(NavigationSettings navigationSettings) {
		this.navigationSettings = navigationSettings;
	}

	public CanvasSettings getCanvasSettings() {
		return canvasSettings;
	}

	/**
	 * Returns null when no import mapping was configured or when the MIME type has no entry.
	 */
	public String getDefaultControlForMimeType(String mimeType) {
		if (controlsForDocImport == null) {
			return null;
		}
		if (controlsForDocImport.containsKey(mimeType)) {
			return controlsForDocImport.get(mimeType);
		}
		return null;
	}

	public String getDefaultLoginFormId() {
		return defaultLoginFormId;
	}

	public String getDefaultSignUpFormId() {
		return defaultSignUpFormId;
	}

	public List<Control> getTabs() {
		return tabs;
	}

	public Set<String> getFonts() {
		return fonts;
	}

	public void addFont(String newFont) {
		fonts.add(newFont);
	}

	public InterstitialAdSettings getInterstitialAdSettings() {
		return interstitialAdSettings;
	}

	public PurchaseConfig getPurchaseConfig() {
		return purchaseConfig;
	}

	public void setPurchaseConfig(PurchaseConfig purchaseConfig) {
		this.purchaseConfig = purchaseConfig;
	}

	public PopupMessageSettings getPopupMessageSettings() {
		return popupMessageSettings;
	}

	public PaymentSettings getPaymentSettings() {
		return paymentSettings;
	}

	/**
	 * True once any browser button or Browser tab has been parsed.
	 */
	public boolean isWebViewExist() {
		return webViewExist;
	}

	public boolean shoppingCartExist = false;
	private boolean webViewExist = false;

	/**
	 * Configured control id to the guid of the tab button that now wraps it. Community tabs fill
	 * it, and fixControlsIdsForNavigationButtons reads it.
	 */
	private Map<String, String> controlIdsToReplaceInNavigationButtons = new HashMap<>();

	/**
	 * Every navigation button parsed, kept so their target ids can be rewritten after all tabs
	 * exist.
	 */
	private List<NavigationButton> navigationButtons = new ArrayList<>();

	/**
	 * A navigation button whose target id has a recorded replacement is pointed at the
	 * replacement. Other buttons keep their id. For example, a target "comm1" mapped to the guid
	 * "ab12" becomes "ab12".
	 */
	private void fixControlsIdsForNavigationButtons() {
		for (NavigationButton button : navigationButtons) {
			String referControlId = button.getReferControlId();
			String fixedId = controlIdsToReplaceInNavigationButtons.get(referControlId);
			if (fixedId != null) {
				button.setReferControlId(fixedId);
			}
		}
	}

	/**
	 * Registers the built-in shared controls under fixed ids before any tab is parsed, since
	 * branches link to them with controlMap.get. Several get a SnappiiButton wrapper under an id
	 * ending in "-wrapper" or "-button" that launches them. The more-tab button takes its name and
	 * title from the local string "moreTitle".
	 */
	private void addAdditionalControl() {
		NearbyBusinessListControl nearbyBusinessListControl = new NearbyBusinessListControl("nearby-bisiness-list");
		nearbyBusinessListControl.setControlType(ControlType.FULL_SCREEN);
		addControlToControlMap(nearbyBusinessListControl);

		NearbyItemControl nearbyItemControl = new NearbyItemControl("nearby-item");
		nearbyItemControl.setControlType(ControlType.FULL_SCREEN);
		addControlToControlMap(nearbyItemControl);
		nearbyBusinessListControl.setControl(nearbyItemControl);

		SnappiiButton nearbyItemWrapper = new SnappiiButton();
		nearbyItemWrapper.setControlId("nearby-item-wrapper");
		nearbyItemWrapper.setControl(nearbyItemControl);
		addControlToControlMap(nearbyItemWrapper);

		MapNearbyControl mapNearbyControl = new MapNearbyControl("nearby-map-view");
		mapNearbyControl.setControlType(ControlType.FULL_SCREEN);
		addControlToControlMap(mapNearbyControl);

		SnappiiButton mapNearbyControlWrapper = new SnappiiButton();
		mapNearbyControlWrapper.setControlId("nearby-map-view-wrapper");
		mapNearbyControlWrapper.setControl(mapNearbyControl);
		addControlToControlMap(mapNearbyControlWrapper);

		MoreTabControl moreTabControl = new MoreTabControl("more-tab-control");
		moreTabControl.setControlType(ControlType.FULL_SCREEN);
		addControlToControlMap(moreTabControl);

		SnappiiButton moreTabButton = new SnappiiButton();
		String tabTitle = Utils.getLocalString("moreTitle");
		moreTabButton.setName(tabTitle);
		moreTabButton.setTitle(tabTitle);
		moreTabButton.setControlId("more-tab-button");
		moreTabButton.setControl(moreTabControl);
		addControlToControlMap(moreTabButton);

		ScannerDetailControl scannerDetailControl = new ScannerDetailControl("scanner-detail");
		scannerDetailControl.setControlType(ControlType.FULL_SCREEN);
		addControlToControlMap(scannerDetailControl);

		BrowserButton searchWebItemControl = new BrowserButton("web-item");
		searchWebItemControl.setControlType(ControlType.FULL_SCREEN);
		addControlToControlMap(searchWebItemControl);

		SnappiiButton searchButton = new SnappiiButton();
		searchButton.setControlId("html-button");
		searchButton.setControl(searchWebItemControl);
		addControlToControlMap(searchButton);

		ReviewListControl reviewListControl = new ReviewListControl();
		reviewListControl.setControlId("review-list");
		reviewListControl.setControlType(ControlType.FULL_SCREEN);
		addControlToControlMap(reviewListControl);

		SnappiiButton reviewListButton = new SnappiiButton();
		reviewListButton.setControl(reviewListControl);
		reviewListButton.setControlId("review-list-wrapper");
		addControlToControlMap(reviewListButton);

		AudioPlayer audioPlayer = new AudioPlayer();
		audioPlayer.setControlId("audio-player");
		audioPlayer.setShowSeekBar(true);
		addControlToControlMap(audioPlayer);
	}

	/**
	 * Builds one top-level tab. A base launcher button collects the title, font, ids, image, name,
	 * allowed user types and permission formula, and tabType then picks a branch much like
	 * getButtonFromObj. Returns null when tabType is missing. Every result is marked as a tab view
	 * with view type 0.
	 */
	private Control jsonToTab(JsonObject obj, Gson gson) {
		SnappiiButton resultControl = null;

		if (!obj.has("tabType")) {
			return null;
		}

		final String tabType = obj.get("tabType").getAsString();

		SnappiiButton button = new SnappiiButton();
		button.setAdSettings(AdSettings.parse(obj));
		button.setControlType(ControlType.BUTTON_IMAGE);
		JsonElement initNavigationBarTitle = obj.get("initNavigationBarTitle");
		// Prefers initNavigationBarTitle and falls back to title. One of them must be present.
		JsonElement tabNameElement = initNavigationBarTitle == null ? obj.get("title") : initNavigationBarTitle;
		button.setTitle(tabNameElement.getAsString());

		JsonElement customFont = obj.get("customFont");
		if (customFont != null) {
			String customFontStr = customFont.getAsString();
			button.setCustomFontName(customFontStr);
			addFont(customFontStr);
		}

		// tabId is required and is the default id. A controlId key overrides it.
		button.setControlId(obj.get("tabId").getAsString());
		if (obj.get("controlId") != null) {
			button.setControlId(obj.get("controlId").getAsString());
		}

		JsonElement imageUrl = obj.get("tabImageUrl");
		if (imageUrl != null) {
			button.setImageUrl(imageUrl.getAsString());
		} else {
			// Without tabImageUrl a fixed fallback image URL is used.
			button.setImageUrl("http://storage.example/temp/app.png");
		}

		button.setName(obj.get("tabName").getAsString());
		button.setControlTypeConfig(tabType);

		JsonElement urlValue = obj.get("url");
		JsonElement allowedUserTypes = obj.get("allowedUserTypes");
		if (allowedUserTypes != null) {
			JsonArray array = allowedUserTypes.getAsJsonArray();
			button.setAllowedUserTypes(UserTypeSettings.GetSettingsFromJson(array));
		}

		JsonElement permissionOption = obj.get("permissionOption");
		// Only the permission option "formula" attaches a viewing formula. formulaType and
		// viewingFormula are then required, and any type other than "show" inverts the formula.
		if (permissionOption != null && "formula".equals(permissionOption.getAsString())) {
			Formula formula = new Formula();
			JsonElement formulaType = obj.get("formulaType");
			if ("show".equals(formulaType.getAsString())) {
				formula.setInverted(false);
			} else {
				formula.setInverted(true);
			}
			JsonElement viewingFormula = obj.get("viewingFormula");
			formula.setFormula(viewingFormula.getAsString());
			button.setViewingFormula(formula);
		}

		JsonElement dataSourceId = obj.get("dataSource");
		JsonElement showButtons = obj.get("showButtons");
		JsonElement reload = obj.get("reload");
		JsonElement cameraJE = obj.get("camera");

		// A custom tab builds its children with parsePages. If it holds exactly one control whose
		// only child is a VideoButton, that inner list replaces the tab's controls, so the video
		// becomes a direct child.
		if (tabType.equals("Custom")) {
			CustomButton customButton = new CustomButton(button);
			resultControl = customButton;

			parsePages(customButton, obj, gson);
			List<Control> controls = customButton.getControls();
			if (controls != null
					&& controls.size() == 1
					&& controls.get(0).getControls() != null && controls.get(0).getControls().size() == 1
					&& controls.get(0).getControls().get(0) instanceof VideoButton) {
				customButton.setControls(controls.get(0).getControls());
			}
			if (obj.has("availableForSubscribersOnly")) {
				customButton.setAvailableForSubscribersOnly(obj.get("availableForSubscribersOnly").getAsInt() == 1);
			}
			customButton.setTitle(button.getTitle());

		} else if (tabType.equals("Browser")) {
			// The browser takes the configured id and is registered first, then the tab button
			// gets a guid and launches it.
			BrowserButton browserControl = new BrowserButton(button.getControlId());
			browserControl.setTitle(button.getTitle());
			browserControl.setControlType(ControlType.FULL_SCREEN);
			if (urlValue != null) {
				browserControl.setUrl(urlValue.getAsString());
			}
			JsonElement html = obj.get("html");
			if (html != null) {
				browserControl.setHtml(html.getAsString());
			}
			JsonElement codeSource = obj.get("codeSource");
			if (codeSource != null) {
				browserControl.setCodeSource(codeSource.getAsString());
			}

			JsonElement zipFileUrl = obj.get("zipFileUrl");
			if (zipFileUrl != null) {
				browserControl.setZipFileUrl(zipFileUrl.getAsString());
			}

			JsonElement indexPath = obj.get("indexPath");
			if (indexPath != null) {
				browserControl.setIndexPath(indexPath.getAsString());
			}

			addControlToControlMap(browserControl);
			button.setControlId(Utils.guid());
			button.setControl(browserControl);

			this.webViewExist = true;

		} else if (tabType.equals("RssReader")) {
			// The RSS tab requires url. Like the RSS button, it shares the dynamic
			// "rss-item-control" entry, of which the first registration is kept.
			RSSReaderButton rssReaderButton = new RSSReaderButton(button.getControlId());
			rssReaderButton.setTitle(button.getTitle());
			button.setControlId(Utils.guid());
			rssReaderButton.setControlType(ControlType.FULL_SCREEN);
			rssReaderButton.setUrl(urlValue.getAsString());

			RSSItemControl rssReaderItemControl = new RSSItemControl("rss-item-control");
			rssReaderItemControl.setControlType(ControlType.FULL_SCREEN);

			addDynamicControl("rss-item-control", rssReaderItemControl);

			addControlToControlMap(rssReaderButton);
			button.setControl(rssReaderButton);
		} else if (tabType.equals("Deals")) {
			// The notifications list takes the configured id and links to a "notification-item"
			// detail control. Each such tab registers that id again, replacing the earlier one.
			NotificationsControl notificationsControl = new NotificationsControl(button.getControlId());
			button.setControlId(Utils.guid());
			notificationsControl.setControlType(ControlType.FULL_SCREEN);

			NotificationItemControl rssReaderItemControl = new NotificationItemControl("notification-item");
			rssReaderItemControl.setControlType(ControlType.FULL_SCREEN);
			addControlToControlMap(rssReaderItemControl);
			notificationsControl.setControl(rssReaderItemControl);
			addControlToControlMap(notificationsControl);
			button.setControl(notificationsControl);

		} else if (tabType.equals("NearbyNoCategories")) {
			// The dataSource key is required for nearby tabs. These tabs link to the shared
			// built-in item or list controls.
			NearbyNoCategoriesButton nearbyNoCategoriesButton = new NearbyNoCategoriesButton(button.getControlId());
			button.setControlId(Utils.guid());
			nearbyNoCategoriesButton.setDataSource(dataSourceId.getAsString());
			JsonElement searchText = obj.get("searchText");
			if (searchText != null) {
				nearbyNoCategoriesButton.setSearchText(searchText.getAsString());
			}
			JsonElement forceResultMatch = obj.get("forceResultMatch");
			if (forceResultMatch != null) {
				nearbyNoCategoriesButton.setExcludeFromSearch(forceResultMatch.getAsString());
			}

			nearbyNoCategoriesButton.setControlType(ControlType.FULL_SCREEN);
			nearbyNoCategoriesButton.setControl(controlMap.get("nearby-item"));

			addControlToControlMap(nearbyNoCategoriesButton);
			button.setControl(nearbyNoCategoriesButton);
		} else if (tabType.equals("Nearby")) {
			NearbyButton nearbyButton = new NearbyButton(button.getControlId());
			button.setControlId(Utils.guid());
			nearbyButton.setDataSource(dataSourceId.getAsString());

			nearbyButton.setControlType(ControlType.FULL_SCREEN);
			nearbyButton.setControl(controlMap.get("nearby-bisiness-list"));

			addControlToControlMap(nearbyButton);
			button.setControl(nearbyButton);
		} else if (tabType.equals("Favorites")) {
			// Favorites reuse the shared "nearby-item" control for details and set
			// hasFavoritesTab.
			FavoritesControl favoritesControl = new FavoritesControl(button.getControlId());
			button.setControlId(Utils.guid());

			hasFavoritesTab = true;

			favoritesControl.setControlType(ControlType.FULL_SCREEN);
			favoritesControl.setControl(controlMap.get("nearby-item"));
			addControlToControlMap(favoritesControl);
			button.setControl(favoritesControl);
		} else if (tabType.equals("Search")) {
			// searchType is required. As in the button branch, "business" links results to
			// "nearby-item" and any other type to "web-item".
			SearchButton searchButton = new SearchButton(button.getControlId());
			button.setControlId(Utils.guid());
			JsonElement findDestinationText = obj.get("findDestinationText");
			if (findDestinationText != null) {
				searchButton.setFindDestinationText(findDestinationText.getAsString());
			}
			JsonElement forceResultMatch = obj.get("forceResultMatch");
			if (forceResultMatch != null) {
				searchButton.setForceResultMatch(forceResultMatch.getAsString());
			}
			JsonElement searchRestrictionText = obj.get("searchRestrictionText");
			if (searchRestrictionText != null) {
				searchButton.setSearchRestrictionText(searchRestrictionText.getAsString());
			}
			searchButton.setSearchType(obj.get("searchType").getAsString());
			JsonElement showOnlineSwitch = obj.get("showOnlineSwitch");
			if (showOnlineSwitch != null) {
				searchButton.setShowOnlineSwitch(showOnlineSwitch.getAsString());
			}
			JsonElement showSearchBar = obj.get("showSearchBar");
			if (showSearchBar != null) {
				searchButton.setShowSearchBar(showSearchBar.getAsString());
			}
			JsonElement websiteUrl = obj.get("websiteUrl");
			if (websiteUrl != null) {
				searchButton.setWebsiteUrl(websiteUrl.getAsString());
			}

			searchButton.setControlType(ControlType.FULL_SCREEN);

			if ("business".equals(searchButton.getSearchType())) {
				searchButton.setControl(controlMap.get("nearby-item"));
			} else {
				searchButton.setControl(controlMap.get("web-item"));
			}

			addControlToControlMap(searchButton);
			button.setControl(searchButton);
		} else if (tabType.equals("UniversalFormTab") || tabType.equals("Form") || tabType.equals("LoginFormTab")
				|| tabType.equals("SignupFormTab") || tabType.equals("PDFormTab") || tabType.equals("PaymentFormTab")) {

			UniversalFormControl universalFormControl;

			// The subclass is chosen by tab type. UniversalFormTab and Form share the plain form
			// class.
			switch (tabType) {
				case "LoginFormTab":
					universalFormControl = new LoginControl(button);
					break;
				case "SignupFormTab":
					universalFormControl = new SignUpControl(button);
					break;
				case "PDFormTab":
					universalFormControl = new PdfFormControl(button, obj);
					break;
				case "PaymentFormTab":
					universalFormControl = new PaymentControl(button, obj);
					break;
				default:
					universalFormControl = new UniversalFormControl(button);
			}

			if (obj.has("availableForSubscribersOnly")) {
				universalFormControl.setAvailableForSubscribersOnly(obj.get("availableForSubscribersOnly").getAsInt() == 1);
			}
			if (obj.has("freeFormSubmits")) {
				universalFormControl.setFreeSubmissionsLimit(obj.get("freeFormSubmits").getAsInt());
			}

			parsePdfFormSettingsForUniversalForm(obj, universalFormControl);

			// A PDF form tab requires pdfFormTemplate. A help mode also requires helpMessageUrl.
			if (universalFormControl instanceof PdfFormControl) {

				PdfFormControl pdfFormTab = (PdfFormControl) universalFormControl;

				JsonElement pdfFormTemplate = obj.get("pdfFormTemplate");
				pdfFormTab.setPdfFormTemplate(pdfFormTemplate.getAsString());

				if (obj.has("helpMode")) {
					pdfFormTab.setHelpMessageMode(HelpMessageMode.fromInt(obj.get("helpMode").getAsInt()));
					pdfFormTab.setHelpMessageUrl(obj.get("helpMessageUrl").getAsString());
				}
			}
			// isDefaultForm must equal 1, and a "Custom" mode reads its optional operation name
			// and consumer id from the tab object itself.
			if (universalFormControl instanceof LoginControl) {
				LoginControl loginControl = (LoginControl) universalFormControl;
				loginControl.setDefaultForm(obj.get("isDefaultForm") != null && obj.get("isDefaultForm").getAsInt() == 1);

				if (obj.has("mode") && "Custom".equals(obj.get("mode").getAsString())) {
					loginControl.setLoginMode("Custom");
					if (obj.has("operationName")) {
						loginControl.setOperationName(obj.get("operationName").getAsString());
					}
					if (obj.has("consumerId")) {
						loginControl.setConsumerId(obj.get("consumerId").getAsString());
					}
				}
			}

			// A tab has no separate formView, so the tab object supplies both the button-level and
			// the form-level keys.
			parseCommonFormParameters(universalFormControl, obj, obj);

			parsePages(universalFormControl, obj, gson);
			universalFormControl.setTitle(button.getTitle());

			// copied so that the auth/payment action can be inserted even when no actions are configured
			List<FormAction> actions = new ArrayList<>(parseSubmitActions(obj));

			if ("SignupFormTab".equals(tabType)) {
				FormAction action = new FormAction("submitSignUp");
				actions.add(0, action);
			} else if ("LoginFormTab".equals(tabType)) {
				FormAction action = new FormAction("submitLogin");
				actions.add(0, action);
			} else if ("PaymentFormTab".equals(tabType)) {
				FormAction action = new FormAction("submitPayment");
				actions.add(0, action);
			}

			// Actions already on the form come first, followed by the built-in action and then the
			// configured ones.
			List<FormAction> oldActions = universalFormControl.getActions();
			oldActions.addAll(actions);
			universalFormControl.setActions(oldActions);

			// Only these two tab types read report sharing and auto-fill settings. The frame type
			// is not read for tabs.
			if (tabType.equals("UniversalFormTab") || tabType.equals("PDFormTab")) {
				parseShareReportSettings(universalFormControl, obj);
				parseAutoFillSettings(universalFormControl, obj);
			}

			FormAction action = universalFormControl.getDataSourceAction();
			if (action != null) {
				parseDatasourceSubmitSortAndFilter(universalFormControl, obj, action);
			}

			// A PDF form tab stays behind a launcher: the form keeps the configured id and is full
			// screen, and the tab button gets a guid. Other form tabs replace the button.
			if (universalFormControl instanceof PdfFormControl) {
				button.setControlId(Utils.guid());
				button.setControl(universalFormControl);

				addControlToControlMap(universalFormControl);
				universalFormControl.setControlType(ControlType.FULL_SCREEN);
			} else {
				button = universalFormControl;
			}
			resultControl = button;
		} else if (tabType.equals("Community")) {
			// The community screen keeps the configured id and requires the two explain keys. Only
			// disableAddDiscussions equal to 1 blocks new discussions.
			CommunityControl communityControl = new CommunityControl(button.getControlId());
			button.setControlId(Utils.guid());

			communityControl.setExplainCommunityMessage(obj.get("explainCommunityMessage").getAsString());
			communityControl.setExplainCommunityTitle(obj.get("explainCommunityTitle").getAsString());

			JsonElement disableAddDiscussions = obj.get("disableAddDiscussions");
			communityControl.setDisableAddDiscussions(disableAddDiscussions != null && disableAddDiscussions.getAsInt() == 1);

			communityControl.setControlType(ControlType.FULL_SCREEN);
			addControlToControlMap(communityControl);

			CommunityQuestionControl itemControl = new CommunityQuestionControl("question-item");
			itemControl.setControlType(ControlType.FULL_SCREEN);

			addControlToControlMap(itemControl);
			communityControl.setControl(itemControl);
			button.setControl(communityControl);

			// Records configured id to launcher guid. For example, "comm1" maps to the tab's new
			// guid, so navigation buttons aimed at "comm1" are redirected to the tab button.
			controlIdsToReplaceInNavigationButtons.put(communityControl.getControlId(), button.getControlId());
		} else if (tabType.equals("Map")) {
			String controlId = button.getControlId();
			String buttonTitle = button.getTitle();
			// Map tabs pass no location field id, so only a locations key yields a MapButton;
			// otherwise the shared nearby map is used.
			button.setControl(this.parseMapButton(obj, button, controlId, buttonTitle, null));
		} else if (tabType.equals("Drawing")) {
			DrawingButton drawingButton = new DrawingButton(button.getControlId());
			button.setControlId(Utils.guid());
			drawingButton.setControlType(ControlType.FULL_SCREEN);

			addControlToControlMap(drawingButton);
			button.setControl(drawingButton);
		} else if (tabType.equals("QRScanner")) {
			QRScannerButton scannerButton = new QRScannerButton(button.getControlId());
			button.setControlId(Utils.guid());
			scannerButton.setControlType(ControlType.FULL_SCREEN);
			// These three keys are required, and only the string "1" turns each flag on.
			scannerButton.setLoadQRCodeList("1".equals(obj.get("loadQRCodeList").getAsString()));
			scannerButton.setShowScanButton("1".equals(obj.get("showScanButton").getAsString()));
			scannerButton.setNotShowActions("1".equals(obj.get("notShowActions").getAsString()));
			addControlToControlMap(scannerButton);
			scannerButton.setControl(controlMap.get("scanner-detail"));
			if (cameraJE != null) {
				scannerButton.setUseFrontCamera((("front".equals(cameraJE.getAsString()))));
			}

			button.setControl(scannerButton);
		} else if (tabType.equals("QRCode")) {
			// A new wrapper button gets a guid and opens a scanner detail control that keeps the
			// configured id. qrCodeContent and qrCodeImageUrl are required.
			SnappiiButton buttonWrapper = new SnappiiButton(button);
			ScannerDetailControl scannerDetailControl = new ScannerDetailControl(button.getControlId());

			scannerDetailControl.setControlType(ControlType.FULL_SCREEN);

			buttonWrapper.setControlId(Utils.guid());
			buttonWrapper.setControl(scannerDetailControl);

			scannerDetailControl.setQrCodeContent(obj.get("qrCodeContent").getAsString());
			scannerDetailControl.setQrCodeImageUrl(obj.get("qrCodeImageUrl").getAsString());
			scannerDetailControl.setUseFrontCamera(obj.get("useFrontCamera") != null);
			addControlToControlMap(scannerDetailControl);
			button = buttonWrapper;
		} else if (tabType.equals("PDFViewerTab")) {
			PDFViewerControl pdfViewerControl = new PDFViewerControl(button.getControlId());
			button.setControlId(Utils.guid());
			pdfViewerControl.setControlType(ControlType.FULL_SCREEN);

			if (urlValue != null) {
				pdfViewerControl.setUrl(urlValue.getAsString());
			}

			addControlToControlMap(pdfViewerControl);
			button.setControl(pdfViewerControl);
		} else if (tabType.equals("Calculator")) {
			// A calculator tab requires a controls array and puts every parsed child on one page.
			UniversalFormControl universalFormControl = new UniversalFormControl(button);
			universalFormControl.setTitle(button.getTitle());
			universalFormControl.setCalculator(true);
			JsonArray controls = obj.get(ControlProperty.CONTROLS).getAsJsonArray();
			List<Control> innerControls = new ArrayList<>();
			for (int i = 0; i < controls.size(); i++) {
				innerControls.add(this.getButtonFromObj(controls.get(i).getAsJsonObject(), gson));
			}

			List<SnappiiPage> pages = new ArrayList<>();
			SnappiiPage page = new SnappiiPage();
			page.setControls(innerControls);
			pages.add(page);
			universalFormControl.setPages(pages);
			resultControl = universalFormControl;

		} else if (tabType.equals("AdvancedListTab") || tabType.equals("AdvancedGalleryTab") || tabType.equals("AdvancedMapTab")
				|| tabType.equals("FormReportListTab") || tabType.equals("CalendarTab")) {

			// Only these five tab types go to parseAdvancedControl, which strips the "Tab" suffix
			// before choosing the control.
			button = parseAdvancedControl(tabType, obj, button, gson);
			resultControl = button;

		} else if (tabType.equals("Logout")) {

			// The logout control keeps the configured id. needConfirmation is on only when it
			// equals 1.
			LogoutButton logoutButton = new LogoutButton(button.getControlId());
			button.setControlId(Utils.guid());

			logoutButton.setTitle(button.getTitle());

			if (obj.get("mode") != null) {
				logoutButton.setMode(obj.get("mode").getAsString());
			}

			if (obj.has("needConfirmation")) {
				logoutButton.setNeedConfirmation(obj.get("needConfirmation").getAsInt() == 1);
			}

			JsonElement operationName = obj.get("operationName");
			if (operationName != null) {
				logoutButton.setOperationName(operationName.getAsString());
			}

			JsonElement consumerId = obj.get("consumerId");
			if (consumerId != null) {
				String stringValue = consumerId.getAsString();
				// A blank consumer id is skipped. A non-blank one must be numeric.
				if (StringUtils.isNotBlank(stringValue)) {
					logoutButton.setConsumerId(consumerId.getAsInt());
				}
			}

			addControlToControlMap(logoutButton);
			button.setControl(logoutButton);

		}
		// Branches that only attach a target control to the button leave resultControl null, so
		// the button itself becomes the tab.
		if (resultControl == null) {
			resultControl = button;
		}

		resultControl.setControlView(Control.ControlView.TAB);
		resultControl.setControlViewType(0);
		return resultControl;
	}

	/**
	 * Returns a divider only when showDividerAfter parses as true. Boolean.parseBoolean ignores
	 * case, so "TRUE" counts, while "1" and a missing key give no divider.
	 */
	private Control parseNavigationDivider(JsonObject obj) {
		if (!obj.has("showDividerAfter")) {
			return null;
		}
		final String value = obj.get("showDividerAfter").getAsString();
		boolean showDividerAfter = Boolean.parseBoolean(value);
		if (!showDividerAfter) {
			return null;
		}
		return new NavigationDivider();
	}

	/**
	 * Flags use the string "1". With sharing on, formReportSharingMode is required. A user-choice
	 * mode also requires reportDialogText, and an input-choice mode requires the id of the boolean
	 * input that decides.
	 */
	private void parseShareReportSettings(UniversalFormControl universalFormControl, JsonObject obj) {
		if (obj.has("allowUserChooseFormat")) {
			universalFormControl.setAllowUserChooseFormat("1".equals(obj.get("allowUserChooseFormat").getAsString()));
		}
		if (obj.has("enableFormReportSharing")) {
			boolean enableFormReportSharing = "1".equals(obj.get("enableFormReportSharing").getAsString());
			universalFormControl.setEnableFormReportSharing(enableFormReportSharing);
			if (enableFormReportSharing) {
				UniversalForm.FormReportSharingMode mode = UniversalForm.FormReportSharingMode.fromValue(obj.get("formReportSharingMode").getAsString());
				universalFormControl.setFormReportSharingMode(mode);
				if (mode == UniversalForm.FormReportSharingMode.BY_USER_CHOICE) {
					String text = obj.get("reportDialogText").getAsString();
					universalFormControl.setReportDialogText(text);
				} else if (mode == UniversalForm.FormReportSharingMode.BY_INPUT_CHOICE) {
					String choiceInputId = obj.get("booleanInputForChoice").getAsString();
					universalFormControl.setBooleanInputForChoiceId(choiceInputId);
				}
			}
		}

	}

	/**
	 * Always attaches an AutoFillSettings, with mapping off when autoFillOptions is absent. With
	 * useFieldsMapping equal to 1, the data source id, aggregate function and fieldsMapping are
	 * required. Search options are parsed against the data source found by that id. Mapped field
	 * references lose their angle brackets, so "<price>" becomes "price".
	 */
	private void parseAutoFillSettings(UniversalFormControl universalFormControl, JsonObject obj) {
		final AutoFillSettings autoFillSettings = new AutoFillSettings();
		if (obj.has("autoFillOptions")) {
			JsonObject autoFillOptions = obj.getAsJsonObject("autoFillOptions");
			autoFillSettings.setUseFieldsMapping(autoFillOptions.get("useFieldsMapping").getAsInt() == 1);
			if (autoFillSettings.isUseFieldsMapping()) {
				autoFillSettings.setDataSourceId(autoFillOptions.get("autoFillDataSourceId").getAsInt());
				AggregateFunction aggregationFunction = AggregateFunction.fromString(autoFillOptions.get("autoFillAggregateFunction").getAsString());
				autoFillSettings.setAggregateFunction(aggregationFunction);
				if (autoFillOptions.has("autoFilllistSortOptions")) {
					autoFillSettings.setSortOptions(ParsingUtils.parseServerSortConditions(autoFillOptions.get("autoFilllistSortOptions")));
				}

				if (autoFillOptions.has("autoFilllistSearchOptions")) {
					DataSource dataSource = getDataSourceById(autoFillSettings.getDataSourceId());
					autoFillSettings.setFilterOptions(ParsingUtils.parseServerConditions(autoFillOptions.get("autoFilllistSearchOptions"), dataSource));
				}

				JsonArray mappingArray = autoFillOptions.get("fieldsMapping").getAsJsonArray();
				for (JsonElement element : mappingArray) {
					DataMapping dataMapping = new DataMapping();
					JsonObject mapping = element.getAsJsonObject();
					String inputField = mapping.get("inputField").getAsString();
					dataMapping.setInputFieldId(inputField);
					String dataSourceFieldId = mapping.get("dataSourceField").getAsString();
					dataSourceFieldId = dataSourceFieldId.replace("<", "").replace(">", "");
					dataMapping.setFieldId(dataSourceFieldId);
					autoFillSettings.getFieldsMapping().add(dataMapping);
				}
			}
		} else {
			autoFillSettings.setUseFieldsMapping(false);
		}
		universalFormControl.setAutoFillSettings(autoFillSettings);
	}

	/**
	 * Each missing coordinate or size defaults to 0, so an empty object gives a zero frame at the
	 * origin.
	 */
	private SnappiiFrame getFrameFromObj(JsonObject obj) {
		double height = 0;
		double width = 0;
		double top = 0;
		double left = 0;

		if (obj.has("height")) {
			height = obj.get("height").getAsDouble();
		}
		if (obj.has("width")) {
			width = obj.get("width").getAsDouble();
		}
		if (obj.has("top")) {
			top = obj.get("top").getAsDouble();
		}

		if (obj.has("left")) {
			left = obj.get("left").getAsDouble();
		}

		return new SnappiiFrame(top, left, width, height);
	}

	/**
	 * Sort options come from listSortOptions. Search conditions are resolved against the data
	 * source that the form's action submits to.
	 */
	private void parseDatasourceSubmitSortAndFilter(UniversalFormControl universalFormControl, JsonObject obj, FormAction action) {
		universalFormControl.setServerSortOptions(ParsingUtils.parseServerSortConditions(obj.get("listSortOptions")));

		DataSource dataSource = getDataSourceById(action.getDataSourceId());
		universalFormControl.setServerSearchCondition(ParsingUtils.parseServerConditions(obj.get("listSearchOptions"), dataSource));
	}

	/**
	 * Returns null unless useFormulaForEnable is the string "1". A missing type leaves the formula
	 * non-inverted, and a missing enableFormula leaves the formula text unset.
	 */
	private Formula parseEnableDisableFormula(JsonObject obj) {
		Formula enablingFormula = null;
		JsonElement useFormula = obj.get("useFormulaForEnable");
		if (useFormula != null && "1".equals(useFormula.getAsString())) {
			enablingFormula = new Formula();
			JsonElement enableFormulaType = obj.get("formulaEnableType");
			if (enableFormulaType != null) {
				//enable - not inverted
				enablingFormula.setInverted(!"enable".equals(enableFormulaType.getAsString()));
			} else {
				enablingFormula.setInverted(false);
			}

			JsonElement enableFormula = obj.get("enableFormula");
			if (enableFormula != null) {
				enablingFormula.setFormula(enableFormula.getAsString());
			}
		}

		return enablingFormula;
	}

	/**
	 * Mirrors the enabling-formula parser with the viewing keys. It is public and static, so other
	 * parsers can read show and hide formulas without a Config.
	 */
	public static Formula parseShowHideFormula(JsonObject obj) {
		Formula viewingFormula = null;
		JsonElement useFormula = obj.get("useFormulaForViewingNew");
		if (useFormula != null && "1".equals(useFormula.getAsString())) {
			viewingFormula = new Formula();
			JsonElement enableFormulaType = obj.get("formulaTypeNew");
			if (enableFormulaType != null) {
				//show - not inverted
				viewingFormula.setInverted(!"show".equals(enableFormulaType.getAsString()));
			} else {
				viewingFormula.setInverted(false);
			}

			JsonElement enableFormula = obj.get("viewingFormulaNew");
			if (enableFormula != null) {
				viewingFormula.setFormula(enableFormula.getAsString());
			}
		}

		return viewingFormula;
	}

	/**
	 * Returns the shared immutable empty list when there are no actions, so callers that add to
	 * the result must copy it first. Otherwise each entry is parsed by FormActionParser in order.
	 */
	private List<FormAction> parseSubmitActions(JsonObject obj) {
		if (!obj.has("actions")) {
			return Collections.emptyList();
		}
		JsonArray actionsJA = obj.get("actions").getAsJsonArray();
		List<FormAction> actions = new ArrayList<>();
		for (int i = 0; i < actionsJA.size(); i++) {
			final JsonObject object = actionsJA.get(i).getAsJsonObject();
			final FormAction formAction = FormActionParser.getFromJsonObject(object);
			actions.add(formAction);
		}
		return actions;
	}

	/**
	 * The button-level keys come from obj, and the percent-complete and submit-on-each-page flags
	 * from formViewJO. For each on/off flag, only the integer 1 turns it on, and a missing key
	 * turns it off, except the two formViewJO flags, which keep their defaults.
	 */
	private void parseCommonFormParameters(UniversalFormControl universalFormControl, JsonObject obj, JsonObject formViewJO) {
		JsonElement showMessages = obj.get("showMessages");
		universalFormControl.setShowMessages(showMessages != null && showMessages.getAsInt() == 1);

		JsonElement actionAfterSubmit = obj.get("actionAfterSubmit");
		if (actionAfterSubmit != null) {
			universalFormControl.setActionAfterSubmit(UniversalForm.ActionAfterSubmit.fromValue(actionAfterSubmit.getAsString()));
		}

		JsonElement showSubmitButton = obj.get("showSubmitButton");
		universalFormControl.setShowSubmitButton(showSubmitButton != null && showSubmitButton.getAsInt() == 1);

		JsonElement showCancelButton = obj.get("showClearButton");
		universalFormControl.setShowClearButton(showCancelButton != null && showCancelButton.getAsInt() == 1);

		JsonElement showResetButton = obj.get("showResetButton");
		universalFormControl.setShowResetButton(showResetButton != null && showResetButton.getAsInt() == 1);

		if (formViewJO.get("showPercentComplete") != null) {
			universalFormControl.setPercent(formViewJO.get("showPercentComplete").getAsInt() == 1);
		}
		if (formViewJO.get("showSubmitButtonOnEachPage") != null) {
			universalFormControl.setSubmitButtonOnEachPage(formViewJO.get("showSubmitButtonOnEachPage").getAsInt() == 1);
		}
		if (obj.has("successfulSubmitMessage")) {
			universalFormControl.setSuccessfulSubmitMessage(obj.get("successfulSubmitMessage").getAsString());
		}

		if (obj.has("submitStartedMessage")) {
			universalFormControl.setSubmitStartedMessage(obj.get("submitStartedMessage").getAsString());
		}

		if (obj.has("submitButtonLabel")) {
			universalFormControl.setSubmitButtonLabel(obj.get("submitButtonLabel").getAsString());
		}
	}

	/**
	 * A missing frameType leaves the form's frame type unchanged. "framedView", "buttonView" and
	 * "Full Screen View" map to their types, and any other value falls back to button view.
	 */
	private void parseFormFrameType(UniversalFormControl formControl, JsonObject obj) {
		if (obj.has("frameType")) {
			String frameType = obj.get("frameType").getAsString();
			if ("framedView".equals(frameType)) {
				formControl.setFrameType(UniversalForm.FrameType.FRAMED_VIEW);
			} else if ("buttonView".equals(frameType)) {
				formControl.setFrameType(UniversalForm.FrameType.BUTTON_VIEW);
			} else if ("Full Screen View".equals(frameType)) {
				formControl.setFrameType(UniversalForm.FrameType.FULLSCREEN_VIEW);
			} else {
				formControl.setFrameType(UniversalForm.FrameType.BUTTON_VIEW);
			}
		}
	}

	/**
	 * Only a pagination value of 1 splits the children into pages. Otherwise controls is read as
	 * one flat list, and that key is then required.
	 */
	private void parsePages(SnappiiButton button, JsonObject obj, Gson gson) {
		if (obj.get("pagination") != null && obj.get("pagination").getAsInt() == 1) {
			List<SnappiiPage> pages = parseSnappiiPage(new SnappiiPageSimpleParser(), obj, gson);
			button.setPages(pages);
		} else {
			List<Control> controls = parseControls(obj, gson);
			button.setControls(controls);
		}
	}

	/**
	 * Each entry of the required controlPages array gets its page-level properties from the
	 * supplied page parser and its children from parseControls.
	 */
	private List<SnappiiPage> parseSnappiiPage(SnappiiPageParser pageParser, JsonObject obj, Gson gson) {
		JsonArray controlPages = obj.get("controlPages").getAsJsonArray();
		List<SnappiiPage> pages = new ArrayList<>();
		for (JsonElement element : controlPages) {
			JsonObject jsonObject = element.getAsJsonObject();
			SnappiiPage page = pageParser.parse(jsonObject, gson);
			List<Control> controls = parseControls(jsonObject, gson);
			page.setControls(controls);
			pages.add(page);
		}
		return pages;
	}

	/**
	 * Parses every child through getButtonFromObj, so nesting recurses without a depth limit, and
	 * a failing child aborts the whole list.
	 */
	private List<Control> parseControls(JsonObject obj, Gson gson) {
		JsonArray controls = obj.get("controls").getAsJsonArray();
		List<Control> innerControls = new ArrayList<>();
		for (int i = 0; i < controls.size(); i++) {
			innerControls.add(this.getButtonFromObj(controls.get(i).getAsJsonObject(), gson));
		}
		return innerControls;
	}

	/**
	 * Id of the first invisible universal form with automatic submission. It stays null when there
	 * is none.
	 */
	private String autoUpdateFormId;

	public String getAutoUpdateFormId() {
		return autoUpdateFormId;
	}

	public AmazonConfiguration getAmazonConfiguration() {
		return amazonConfiguration;
	}

	public OwnerInfo getOwnerInfo() {
		return ownerInfo;
	}
}

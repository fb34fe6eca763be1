/*
 * Sends requests to the app's backend processor URL and to plain external HTTP endpoints, and
 * turns the string responses into domain objects such as data-source results, businesses, deals,
 * questions and QR codes. Most backend methods build a RequestParams with a command name and
 * fields, then hand it to doSnappiiRequest. That method adds the shared fields, can replace the
 * whole query with one encrypted "request" parameter, and posts it through the instance's
 * OkHttpClient. A method runs synchronously and returns a SyncCallResult or a parsed value when no
 * handler is given; otherwise it posts asynchronously, delivers the outcome to the handler and
 * returns null. User info, location and config are read from SnappiiApplication on each call, so a
 * result reflects the app state at the moment the request is built.
 */
package com.solrafen.snappii.network;

import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.configloader.ConfigVersion;
import com.solrafen.snappii.common.BaseAsyncHandler;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.Business;
import com.solrafen.snappii.config.controls.Category;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceCustomCommandResult;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.JsonResponseParser;
import com.solrafen.snappii.database.ServerRequestParam;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataQueryFormatter;
import com.solrafen.snappii.database.query.DataQueryWithWhere;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.iap.PurchaseHelper;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.network.amazon.AwsWrapper;
import com.solrafen.snappii.network.commands.ApiRequest;
import com.solrafen.snappii.network.commands.CustomListOperationCommand;
import com.solrafen.snappii.network.commands.CustomUserLoginCommand;
import com.solrafen.snappii.network.commands.DeleteSavedCardCommand;
import com.solrafen.snappii.network.commands.EditCardCommand;
import com.solrafen.snappii.network.commands.ForgotPasswordCommand;
import com.solrafen.snappii.network.commands.GetAmazonTokenCommand;
import com.solrafen.snappii.network.commands.GetAppConfigCommand;
import com.solrafen.snappii.network.commands.GetAppInfoCommand;
import com.solrafen.snappii.network.commands.GetTaxAndShippingCommand;
import com.solrafen.snappii.network.commands.GetUserCardsCommand;
import com.solrafen.snappii.network.commands.ILogoutCommand;
import com.solrafen.snappii.network.commands.MakePaymentCommand;
import com.solrafen.snappii.network.commands.SaveCardCommand;
import com.solrafen.snappii.network.commands.UserLoginCommand;
import com.solrafen.snappii.network.exceptions.NetworkException;
import com.solrafen.snappii.network.exceptions.SnappiiApiException;
import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.snappii.network.transferobjects.CommunityResponse;
import com.solrafen.snappii.network.transferobjects.QRCode;
import com.solrafen.snappii.network.transferobjects.StartOAuthResponse;
import com.solrafen.snappii.network.transferobjects.User;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.Encryptor;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.GoogleLocalSearch;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SDataUploadValue;
import com.solrafen.snappii.values.SDealValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SPhotoSetValue;
import com.solrafen.snappii.values.SValue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.OkHttpClient;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import timber.log.Timber;

public class NewSnappiiRequestor {

    static final String TAG = "NewSnappiiRequestor";

    /**
     * Sent as "codeVersion" on every request by doSnappiiRequest. The list-operation, add, update,
     * remove, upload and packed-request builders also add it explicitly. It is public, static and
     * not final, so a change made anywhere affects all later requests.
     */
    public static int CODE_VERSION = 46;

    public void destroy() {
    }

    /**
     * Created on the first getSharedInstance call. The constructor is public, so code can still
     * build separate instances, and each one owns its own HTTP client.
     */
    private static NewSnappiiRequestor commonInstance;

    /**
     * Built once per instance in the constructor and shared by every PostRequest and GetRequest
     * this instance creates, both synchronous and asynchronous.
     */
    private final OkHttpClient httpClient;

    /**
     * Uses double-checked locking. The unsynchronized outer check skips the lock once the instance
     * exists. The inner check, made while holding the class monitor, stops two threads that race
     * on the first call from both constructing an instance.
     */
    public static NewSnappiiRequestor getSharedInstance() {
        if (commonInstance == null) {
            synchronized (NewSnappiiRequestor.class) {
                if (commonInstance == null) {
                    commonInstance = new NewSnappiiRequestor();
                }
            }
        }
        return commonInstance;
    }

    public NewSnappiiRequestor() {
        // newBuilder copies whatever HttpClientFactory configured on its client, so the only
        // change here is the connect, read and write timeouts, each set to 90 seconds for every
        // request this instance sends.
        httpClient = HttpClientFactory.createHttpClient().newBuilder()
                .connectTimeout(90, TimeUnit.SECONDS)
                .readTimeout(90, TimeUnit.SECONDS)
                .writeTimeout(90, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Follows the dual-mode pattern used throughout this class. With a null handler the command
     * runs synchronously and its SyncCallResult is returned. Otherwise the call is asynchronous,
     * the method returns null, and the anonymous wrapper forwards success and error to the
     * caller's handler unchanged.
     */
    public SyncCallResult doUserLogin(UserLoginCommand command, final AsyncHandler<String> handler) throws IOException {
        if (handler == null) {
            return executeCommand(command);
        }
        executeCommand(command, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                handler.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
        return null;
    }

    /**
     * Same dual-mode behaviour as doUserLogin. The command's own isEncrypted and isCompressed
     * flags decide how the request is sent, through executeCommand.
     */
    public SyncCallResult doCustomUserLogin(CustomUserLoginCommand command, final AsyncHandler<String> handler)
            throws IOException {
        if (handler == null) {
            return executeCommand(command);
        }
        executeCommand(command, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                handler.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
        return null;
    }

    /**
     * Unlike the login methods, the caller's handler is passed straight to executeCommand without
     * an extra wrapper. A null return still means the request went asynchronously.
     */
    public SyncCallResult doLogout(ILogoutCommand command, AsyncHandler<String> handler) throws IOException {
        if (handler == null) {
            return executeCommand(command);
        }
        executeCommand(command, handler);
        return null;
    }

    /**
     * resend e-mail confirmation message
     *
     * @param email   user e-mail address
     * @param handler async reply handler
     */
    public void resendEmailConfirmation(String email, final AsyncHandler<String> handler) throws IOException {
        Timber.d("resendConfirmation");

        // No separate synchronous API is offered. If the handler is null, doSnappiiRequest runs
        // synchronously and its result is discarded, so the caller gets neither a value nor a
        // callback.
        RequestParams params = new RequestParams().command("resendConfirmation")
                .add("deviceId", Utils.getDeviceId()).add("format", "json")
                .add("email", email).add("appDbId", SnappiiApplication.getConfig().getAppDbId());

        doSnappiiRequest(params, handler);
    }

    /**
     * This wrapper and the editCard, tax-and-shipping and saveCard wrappers below always run
     * synchronously. Each returns the raw SyncCallResult, and each uses the command's own
     * encryption and compression flags.
     */
    public SyncCallResult makePayment(MakePaymentCommand command) throws IOException {
        return executeCommand(command);
    }

    public SyncCallResult editCard(EditCardCommand command) throws IOException {
        return executeCommand(command);
    }

    public SyncCallResult getTaxAndShippingAmount(GetTaxAndShippingCommand command) throws IOException {
        return executeCommand(command);
    }

    public SyncCallResult saveCard(SaveCardCommand command) throws IOException {
        return executeCommand(command);
    }

    /**
     * Same dual-mode pattern as the login calls. A null handler yields the synchronous result; any
     * other handler receives the response string and the method returns null.
     */
    public SyncCallResult getUserCards(GetUserCardsCommand command, final AsyncHandler<String> handler) throws
            IOException {
        if (handler == null) {
            return executeCommand(command);
        }
        executeCommand(command, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                handler.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
        return null;
    }

    public SyncCallResult deleteSavedCard(DeleteSavedCardCommand command, final AsyncHandler<String> handler) throws
            IOException {
        if (handler == null) {
            return executeCommand(command);
        }
        executeCommand(command, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                handler.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
        return null;
    }


    /**
     * Always synchronous. The caller interprets the returned SyncCallResult, including its error
     * state.
     */
    public SyncCallResult getAppConfigExt(GetAppConfigCommand command) throws IOException {
        return executeCommand(command);
    }

    /**
     * get app current version
     *
     * @param appDbId   app DbId value
     * @param appStatus development or production
     * @return returns ConfigVersion object filled with server getAppVersion response
     */
    public ConfigVersion getAppVersion(long appDbId, int appStatus) throws IOException {

        Timber.d("getAppVersion");

        // appState is set explicitly here, so doSnappiiRequest will not fill it from the loaded
        // config. This lets the version be queried for a state other than the current one.
        RequestParams params = new RequestParams().command("getAppVersion")
                .add("appDbId", appDbId).add("appState", appStatus).add("format", "json");

        // The device type integer is converted to its decimal string before being added, for
        // example 1 becomes "1".
        String deviceType = Integer.toString(Utils.getDeviceType());
        params.add("deviceType", deviceType);

        // Runs synchronously. A network error skips parsing and falls through to the null return.
        SyncCallResult result = doSnappiiRequest(params, null);
        if (!result.hasError()) {

            String xml = SyncCallResult.getStringResult(result);

            // use json parser to fill version object
            try {
                return JsonResponseParser.parseAppVersionResponse(xml);
            } catch (JsonParseException e) {
                Timber.e(e);
            }
        }

        // Null covers both a failed request and an unparseable body, so callers cannot tell these
        // two cases apart from the return value.
        return null;
    }

    /**
     * get info about app
     */
    public String getAppInfo(GetAppInfoCommand command) throws IOException, NetworkException {
        // Runs synchronously with the command's own flags. The stored NetworkException is rethrown
        // only when the result has an error and carries an exception. An error without an
        // exception falls through and returns whatever validResponse holds.
        SyncCallResult result = executeCommand(command, null);
        NetworkException exception = result.exception;
        if (result.hasError() && exception != null) {
            throw exception;
        }
        return result.validResponse;
    }


    /**
     * Builds a "listOperation" request for one data source and parses the response with the data
     * source definition from config. Every returned item is linked back to the query's parent
     * item. With a handler, the result arrives asynchronously and null is returned. Without one,
     * the parsed result is returned, and network or JSON failures surface as IOException.
     */
    public DataSourceSelectResult dataSourceSelect(SelectDataQuery query, final AsyncHandler<DataSourceSelectResult>
            userHandler)
            throws IOException, IllegalArgumentException {
        Timber.d("dataSourceSelect");
        SnappiiApplication app = SnappiiApplication.getInstance();
        Config config = SnappiiApplication.getConfig();
        final DatasourceItem parentDataSourceItem = query.getParentDataSourceItem();

        RequestParams params = new RequestParams();
        params.command("listOperation");

        // A query with no aggregate function becomes a plain "select". Any other function switches
        // the operation to "aggregate" and sends the function's string form as "function". The
        // aggregates passed to the parser later shape how the response is read.
        if (query.getAggregateFunction().getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE) {
            params.add("operation", "select");
        } else {
            params.add("operation", "aggregate");
            params.add("function", query.getAggregateFunction().toString());
        }

        params.add("userId", app.getUserInfo().getId());
        params.add("appDbId", config.getAppDbId());
        params.add("deviceId", Utils.getDeviceId());
        params.add("datasourceId", query.getDataSourceId());
        params.add("format", "json");
        params.add("codeVersion", CODE_VERSION);

        // Paging is passed through as given. For example, start 40 with pageSize 20 asks the
        // server for the third page of twenty rows.
        params.add("start", query.getStart());
        params.add("pageSize", query.getPageSize());
        params.add("info", getUserInfo());
        addOwnerId(params);

        // A failure to format the where clause is rethrown unchecked as IllegalArgumentException,
        // so callers that only handle IOException will not catch it.
        try {
            addWhereParam(params, query);
        } catch (JSONException e1) {
            throw new IllegalArgumentException("Cannot add where clause", e1);
        }

        try {
            // Request parameters are flattened into one JSON object mapping name to value. If two
            // parameters share a name, JSONObject.put keeps only the later value. A JSON failure
            // is only logged, and the request still goes out without "requestParams".
            if (query.getRequestParams() != null && !query.getRequestParams().isEmpty()) {
                JSONObject formObject = new JSONObject();
                for (ServerRequestParam param : query.getRequestParams()) {
                    formObject.put(param.getName(), param.getValue());
                }
                params.add("requestParams", formObject.toString());
            }
        } catch (JSONException e) {
            Timber.e(e);
        }

        final List<SortOption> sortOptionList = query.getSortOptions();
        // Sorting is sent only when at least one sort option exists. The formatted clause is
        // wrapped as {"orderBy": ...} and serialized to a string. A formatting error drops the
        // ordering but still sends the request.
        if (sortOptionList != null && !sortOptionList.isEmpty()) {

            try {
                JSONObject orderByClauseObject = new JSONObject();
                orderByClauseObject.put("orderBy", DataQueryFormatter.formatSortClause(query));
                params.add("orderBy", orderByClauseObject.toString());

            } catch (JSONException e) {
                Timber.e(e);
            }
        }

        if (userHandler != null) {

            // Parsing runs inside the success callback. Any exception raised there, including one
            // thrown by userHandler.onSuccess itself, is caught and passed to userHandler.onError.
            // Parent items are set before isSuccess is checked, and an unsuccessful parse is
            // reported as an "Unknown error" exception.
            BaseAsyncHandler<String> baseHandler = new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        // The data source definition is looked up when the response arrives, not
                        // when the request is built, so a config reload in between changes which
                        // definition is used to parse.
                        DataSource dataSource = config.getDataSourceById(query.getDataSourceId());
                        DataSourceSelectResult dataSourceResult =
                                JsonResponseParser.parseDsResponse(dataSource, result, query.getAggregates());

                        for (DatasourceItem dataSourceItem : dataSourceResult.getItems()) {
                            dataSourceItem.setParentItem(parentDataSourceItem);
                        }
                        if (dataSourceResult.isSuccess()) {
                            userHandler.onSuccess(dataSourceResult);
                        } else {
                            userHandler.onError(new Exception("Unknown error"));
                        }
                    } catch (Exception e) {
                        userHandler.onError(e);
                    }
                }

                @Override
                public void onError(Exception ex) {
                    Timber.e(ex.getMessage() != null ? ex.getMessage() : ex.toString());
                    userHandler.onError(ex);
                }
            };
            doDataSourceSnappiiRequest(params, baseHandler);
            return null;
        } else {
            // doDataSourceSnappiiRequest already throws IOException for a failed call. This branch
            // only has to turn JSON parse failures into IOException as well.
            String xml = doDataSourceSnappiiRequest(params, null);
            DataSourceSelectResult result;
            try {
                DataSource dataSource = config.getDataSourceById(query.getDataSourceId());
                result = JsonResponseParser.parseDsResponse(dataSource, xml, query.getAggregates());
            } catch (JSONException e) {
                throw new IOException(e);
            }
            for (DatasourceItem dataSourceItem : result.getItems()) {
                dataSourceItem.setParentItem(parentDataSourceItem);
            }
            return result;
        }
    }

    /**
     * The owner is sent only when the current user's company id is neither null nor empty. Users
     * without a company send no "ownerId" at all.
     */
    private void addOwnerId(RequestParams params) {
        String companyId = SnappiiApplication.getInstance().getUserInfo().getCompanyId();
        if (StringUtils.isNotEmpty(companyId)) {
            params.add("ownerId", companyId);
        }
    }

    private JSONObject getUserInfo() {
        return getUserInfo(SnappiiApplication.getInstance().getUserInfo());
    }

    /**
     * Builds {"infoParams": [...]} in which each entry is a separate single-key object, such as
     * {"user.userName": "..."}. Location entries appear only when the app has a location. For
     * latitude 52.5 and longitude 13.4, the combined entry is "52.5,13.4", followed by separate
     * longitude and latitude numbers. If any put throws, the exception is logged and an empty
     * object is returned, because "infoParams" is attached only at the end.
     */
    public static JSONObject getUserInfo(UserLoginInfo userInfo) {
        JSONObject resultObject = new JSONObject();
        try {
            //result object is {"infoParams": params[]}
            JSONArray array = new JSONArray();
            {
                JSONObject o = new JSONObject();
                // org.json's put with a null value removes the key, so a missing user name leaves
                // an empty {} entry in the array rather than omitting it.
                o.put("user.userName", userInfo.getName());
                array.put(o);
            }
            {
                JSONObject o = new JSONObject();
                o.put("user.emailAddress", userInfo.getEmail());
                array.put(o);
            }
            {
                JSONObject o = new JSONObject();
                o.put("user.memberId", userInfo.getMemberId());
                array.put(o);
            }
            {
                JSONObject o = new JSONObject();
                o.put("user.userType", userInfo.getUserType());
                array.put(o);
            }


            Location location = SnappiiApplication.getInstance().getLocation();
            if (location != null) {
                {
                    JSONObject o = new JSONObject();
                    o.put("user.location", location.getLatitude() + "," + location.getLongitude());
                    array.put(o);
                }
                {
                    JSONObject o = new JSONObject();
                    o.put("user.location.longitude", location.getLongitude());
                    array.put(o);
                }
                {
                    JSONObject o = new JSONObject();
                    o.put("user.location.latitude", location.getLatitude());
                    array.put(o);
                }
            }
            //device info
            {
                JSONObject o = new JSONObject();
                // Device fields come from the platform Build values and the default Locale's
                // language code, such as "en", at the time of the call.
                String version = Build.VERSION.RELEASE;
                o.put("device.version", version);
                array.put(o);
            }
            {
                JSONObject o = new JSONObject();
                String model = Build.MODEL;
                o.put("device.model", model);
                array.put(o);
            }
            {
                JSONObject o = new JSONObject();
                String language = Locale.getDefault().getLanguage();
                o.put("device.language", language);
                array.put(o);
            }


            resultObject.put("infoParams", array);
        } catch (JSONException e) {
            Timber.e(e, "on comiple user info");
        }
        return resultObject;

    }

    /**
     * Executes an API request synchronously
     *
     * @param request the request to execute
     * @return The API response
     * @throws IOException if access of the network failed
     */
    public SyncCallResult executeCommand(ApiRequest request) throws IOException {
        return executeCommand(request, null);
    }

    /**
     * Executes an API request, asynchronously when a handler is given
     *
     * @param request the request to execute
     * @param handler the handler to use for responses
     * @throws IOException if access of the network failed
     */
    private SyncCallResult executeCommand(ApiRequest request, AsyncHandler<String> handler) throws IOException {
        // Delegates with the flags that the request object itself reports, so each command type
        // decides whether it is encrypted and compressed.
        return executeCommand(request, handler, request.isEncrypted(), request.isCompressed());
    }

    private SyncCallResult executeCommand(ApiRequest request, AsyncHandler<String> handler, boolean withEncryption,
                                          boolean compressed) throws IOException {
        // The command's parameters are copied into a fresh RequestParams. Because of the copy, the
        // fields that doSnappiiRequest adds later, such as platform and codeVersion, do not end up
        // in the command's own map.
        RequestParams params = new RequestParams();
        //add all from commands parameters including cmd
        params.getParams().putAll(request.getParams());

        if (handler != null) {
            doSnappiiRequest(params, handler, withEncryption, compressed);
            return null;
        } else {
            return doSnappiiRequest(params, null, withEncryption, compressed);
        }
    }

    /**
     * call snappii server request method with encryption and without compression
     *
     * @param params  request params
     */
    SyncCallResult doSnappiiRequest(RequestParams params, AsyncHandler<String> handler) throws IOException {
        // Default transport for most backend calls: the query is encrypted and the response is not
        // compressed.
        return doSnappiiRequest(params, handler, true, false);
    }

    /**
     * Get categories list for control asynchronously
     */
    public void getNearbyCategories(String controlId, Integer appDbId, final AsyncHandler<List<Category>> handler) throws
            IOException {

        Timber.d("getNearbyCategories");

        // No "format" parameter is sent. The body is parsed as XML by
        // Category.getCategoriesFromXml, and any parse failure is delivered to handler.onError.
        RequestParams params = new RequestParams().command("getNearbyCategories")
                .add("controlId", controlId).add("appDbId", appDbId);

        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String xml) {

                try {
                    List<Category> list = Category.getCategoriesFromXml(xml);
                    handler.onSuccess(list);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception exception) {
                handler.onError(exception);
            }
        });
    }


    /**
     * Uses the last known location to build a nearby-search URL. If the lookup throws, for example
     * because the location is null and getLatitude fails, the exception is swallowed and the raw
     * category string is used as the URL.
     */
    public void getBusinessesListFromGoogle(String category, final AsyncHandler<List<Business>> handler) {
        Location lastLocation = SnappiiApplication.getInstance().getLocation();

        String url = category;
        try {
            url = GoogleLocalSearch.getNearByUrl(lastLocation.getLatitude(), lastLocation.getLongitude(), category);
        } catch (Exception ex) {
            // do nothing
        }

        doGoogleSearch(handler, url, new GoogleLocalSearch.SearchResultParser() {
            @Override
            public List<Business> parse(String json) throws
                    UnsupportedEncodingException {
                return GoogleLocalSearch.getBusinessesList(json);
            }
        });
    }

    public void getSiteFromGoogle(String site, final AsyncHandler<List<Business>> handler) {

        String url = "";
        try {
            // The site text is URL-encoded as UTF-8 before being placed into the search URL. If
            // building the URL fails, the error is logged and the request still goes out with the
            // empty url.
            url = GoogleLocalSearch.getWebSearchUrl(URLEncoder.encode(site, Charsets.UTF_8.name()));
        } catch (Exception ex) {
            Timber.e(ex);
        }

        doGoogleSearch(handler, url, new GoogleLocalSearch.SearchResultParser() {
            @Override
            public List<Business> parse(String json) {
                return GoogleLocalSearch.getResultsByGoogleSearch(json);
            }
        });
    }

    /**
     * Shared GET path for the web search calls. The response is fetched asynchronously and turned
     * into businesses by the given parser, and parser exceptions reach handler.onError. Exceptions
     * thrown while starting the GET are only logged, so in that case the handler is never called.
     */
    private void doGoogleSearch(final AsyncHandler<List<Business>> handler, String url,
                                final GoogleLocalSearch.SearchResultParser resultParser) {
        BaseAsyncHandler<String> baseHandler = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    List<Business> bisnesses = resultParser.parse(result);
                    handler.onSuccess(bisnesses);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception exception) {
                handler.onError(exception);
            }
        };
        try {
            doGetRequest(url, null, baseHandler);
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    /**
     * Get nearby businesses list for control asynchronously
     */
    public void getNearbyList(String controlId, final AsyncHandler<List<Business>> handler) throws IOException {

        Location lastLocation = SnappiiApplication.getInstance().getLocation();

        // Starts at 0 with pageSize Integer.MAX_VALUE so the whole list comes back as a single
        // page. Coordinates are added only when a location is known, so without one the request
        // carries no position.
        RequestParams params = new RequestParams().command("getBusinesses")
                .add("controlId", controlId)
                .add("appId", SnappiiApplication.getConfig().getAppId())
                .add("start", 0)
                .add("pageSize", Integer.MAX_VALUE);

        if (lastLocation != null) {
            params.add("latitude", lastLocation.getLatitude()).add("longitude", lastLocation.getLongitude());
        }

        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String xml) {

                try {
                    // The response is XML, and getBisnesses unwraps the parsed container into the
                    // list passed to the handler.
                    List<Business> businesses = Business.getBusinessesFromXml(xml).getBisnesses();

                    handler.onSuccess(businesses);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception exception) {
                handler.onError(exception);
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // "Nearby" control Business & Site details.
    // ---------------------------------------------------------------------------------------------

    /**
     * Get business details asynchronously, based on Google place details api
     */

    public void getBusinessDetailsFromGoogle(final Business businnes, final AsyncHandler<Business> handler) {

        // The place-details URL is built from the business's stored reference. The response is
        // merged into the same Business object by addInfoToBusiness, and that object is passed to
        // the handler.
        String url = GoogleLocalSearch.getPlaceDetailsUrl(businnes.getGoogleReference());

        BaseAsyncHandler<String> baseHandler = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String json) {
                try {
                    Business value = GoogleLocalSearch.addInfoToBusiness(businnes, json);
                    handler.onSuccess(value);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception exception) {
                handler.onError(exception);
            }
        };
        try {
            doGetRequest(url, null, baseHandler);
        } catch (Exception ex) {
            Timber.e(ex);
        }
    }

    /**
     * Runs the command with the caller's handler. With a null handler it executes synchronously
     * and the result is discarded.
     */
    public void getForgotPassword(ForgotPasswordCommand command, AsyncHandler<String> handler) throws IOException {
        executeCommand(command, handler);
    }

    /**
     * add new user
     *
     * @param email     new user e-mail address
     * @param password  new user password
     * @param companyId regular null, will be used by staff version
     * @param company   - regular null - company name
     * @param phone     - regular null - company phone
     * @param jobTitle  - regular null - company job title
     * @param location  user current location, may be null
     * @param handler   async reply handler
     */
    public SyncCallResult signupUser(String email, String password, String fullName, String appId, String companyId,
                                     String company, String companySize, String phone, String jobTitle,
                                     String memberId, String custom, Location location, final AsyncHandler<String>
                                             handler) throws IOException {

        // Required fields are always sent. Each optional field is added only when it is non-null,
        // so an empty string is still sent. Coordinates are stringified with Double.toString, for
        // example 40.7128 becomes "40.7128". The return value is null in async mode and the
        // SyncCallResult otherwise.
        String deviceId = Utils.getDeviceId();

        RequestParams params = new RequestParams().command("addUser")
                .add("format", "json")
                .add("email", email)
                .add("password", password)
                .add("appId", appId)
                .add("deviceId", deviceId);

        if (location != null) {
            String latitude = Double.toString(location.getLatitude());
            String longitude = Double.toString(location.getLongitude());

            params.add("latitude", latitude);
            params.add("longitude", longitude);
        }


        if (companyId != null) {
            params.add("companyId", companyId);
        }

        if (company != null) {
            params.add("company", company);
        }

        if (fullName != null) {
            params.add("name", fullName);
        }

        if (companySize != null) {
            params.add("companySize", companySize);
        }

        if (phone != null) {
            params.add("phoneNumber", phone);
        }

        if (jobTitle != null) {
            params.add("jobTitle", jobTitle);
        }

        if (memberId != null) {
            params.add("memberId", memberId);
        }


        if (custom != null) {
            params.add("custom", custom);
        }


        if (handler != null) {
            return doSnappiiRequest(params, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    handler.onSuccess(result);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });
        } else {
            return doSnappiiRequest(params, null);
        }
    }

    /**
     * removeUser on server for current user
     *
     * @return plenty status string
     * @throws IOException on network error
     */
    public String removeUser() throws IOException {
        UserLoginInfo info = SnappiiApplication.getInstance().getUserInfo();
        // The check compares identity with the EMPTY_USER sentinel. When no one is logged in, ""
        // is returned and no request is sent.
        if (info == UserLoginInfo.EMPTY_USER) {
            return "";
        }
        RequestParams params = new RequestParams()
                .command("removeUser")
                .add("userId", info.getId())
                .add("format", "json");

        SyncCallResult result = doSnappiiRequest(params, null);
        return SyncCallResult.getStringResult(result);
    }

    public void getUpdateUser(Integer userId, String newEmail, String newName, String newPassword, String
            oldPassword,
                              final AsyncHandler<String>
                                      handler) throws IOException {

        // Every field is added whether or not it changed. The handler is called from the wrapper,
        // so this call has no synchronous form.
        RequestParams params = new RequestParams().command("updateUser")
                .add("userId", userId)
                .add("newEmail", newEmail)
                .add("newName", newName)
                .add("newPassword", newPassword)
                .add("oldPassword", oldPassword)
                .add("format", "json");

        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                handler.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        });
    }

    public void getNotifications(final AsyncHandler<List<SDealValue>> handler) throws IOException {

        Config config = SnappiiApplication.getConfig();

        // Always requests deals from offset 0 with no page size. "loggedUserId" is added only when
        // a real user is logged in, that is, when the user is not the EMPTY_USER sentinel.
        RequestParams params = new RequestParams().command("getDeals")
                .add("appId", config.getAppId())
                .add("start", 0)
                .add("format", "json").add("deviceId", Utils.getDeviceId());

        UserLoginInfo userLoginInfo = SnappiiApplication.getInstance().getUserInfo();
        if (userLoginInfo != UserLoginInfo.EMPTY_USER) {
            params.add("loggedUserId", userLoginInfo.getId());
        }
        BaseAsyncHandler<String> baseAsyncHandler = new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                // Parsing happens directly in the callback with no try/catch here, unlike most
                // other handlers in this class.
                List<SDealValue> deals = SDealValue.getDealsFromJson(result);
                handler.onSuccess(deals);
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        };

        doSnappiiRequest(params, baseAsyncHandler);

    }

    /**
     * Get community questions for application
     *
     * @param page    page of questions
     * @param handler Async
     */
    public void getQuestions(final int page, final AsyncHandler<CommunityQuestionsResult> handler) throws IOException {

        // The page argument is sent unchanged as "start". No format is requested, and the body is
        // read by parseQuestionsResult.
        RequestParams params = new RequestParams().command("getQuestions")
                .add("appId", SnappiiApplication.getConfig().getAppId())
                .add("start", page);

        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String xml) {

                CommunityQuestionsResult result = JsonResponseParser.parseQuestionsResult(xml);
                handler.onSuccess(result);
            }

            @Override
            public void onError(Exception exception) {
                handler.onError(exception);
            }
        });

    }

    public void addQuestion(final String question, final AsyncHandler<CommunityQuestion> handler) throws IOException {
        RequestParams params = new RequestParams().command("addQuestion")
                .add("userId", SnappiiApplication.getInstance().getUserInfo().getId())
                .add("appId", SnappiiApplication.getConfig().getAppId())
                .add("text", question);

        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String xml) {

                // The response is expected to be exactly "<question><id>N</id></question>".
                // Stripping both wrappers leaves the digits, so "<question><id>42</id></question>"
                // becomes "42" and then 42. Any other surrounding text, such as whitespace, makes
                // Integer.parseInt throw inside this callback.
                String stringId = xml.replace("<question><id>", "");
                stringId = stringId.replace("</id></question>", "");

                User user = new User();
                user.setName(SnappiiApplication.getInstance().getUserInfo().getName());

                // The question returned to the handler is built locally from the submitted text,
                // the current user's name and the device's current time. It is not read back from
                // the server.
                CommunityQuestion newQuestion = new CommunityQuestion();
                newQuestion.setId(Integer.parseInt(stringId));
                newQuestion.setText(question);
                newQuestion.setDate(DateTimeUtils.convertDateToLocalString(new Date(), "datetime"));
                newQuestion.setUser(user);
                handler.onSuccess(newQuestion);
            }

            @Override
            public void onError(Exception exception) {
                handler.onError(exception);
            }
        });
    }

    /**
     * get reviews from server for device location
     *
     * @param latitude  for which reviews are required
     * @param longitude for which reviews are required
     * @return return string in json format
     */
    public String getReviews(String business, double latitude, double longitude, int start)
            throws IOException {
        // The command is set through the raw "cmd" key rather than command(). The store type is
        // fixed to "physical". The call is synchronous, and a null result maps to "" while an
        // error result returns validResponse as it is.
        RequestParams params = new RequestParams()
                .add("cmd", "getReviews")
                .add("storeName", business)
                .add("storeType", "physical")
                .add("latitude", latitude)
                .add("longitude", longitude)
                .add("start", start)
                .add("format", "json");
        SyncCallResult result = doSnappiiRequest(params, null);
        return result == null ? "" : result.validResponse;
    }

    /**
     * Add review for current device location
     *
     * @param user      user id
     * @param myRating  int value from 1 to 5
     * @param text      for text review
     * @param latitude  for which reviews are required
     * @param longitude for which reviews are required
     * @return return string in json format
     */
    public String addReview(Integer user, float myRating, String text, String business, double latitude,
                            double longitude) throws IOException {

        // Synchronous. getStringResult extracts the body from the call result. The rating float is
        // passed through unchanged.
        RequestParams requestParams = new RequestParams()
                .add("cmd", "addReview")
                .add("storeType", "physical").add("userId", user).add("rating", myRating).add("text", text)
                .add("storeName", business).add("latitude", latitude).add("longitude", longitude)
                .add("format", "json");
        return SyncCallResult.getStringResult(doSnappiiRequest(requestParams, null));
    }

    /**
     * Get Responses for question
     *
     * @param questionId ID of question
     */
    public void getResponses(int questionId, final AsyncHandler<List<CommunityResponse>> handler) throws IOException {
        // The response body is converted to responses by CommunityResponse.getResponsesFromXml
        // inside the callback.
        RequestParams params = new RequestParams().command("getResponses").add("questionId", questionId);

        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String xml) {

                List<CommunityResponse> list = CommunityResponse.getResponsesFromXml(xml);
                handler.onSuccess(list);
            }

            @Override
            public void onError(Exception exception) {
                handler.onError(exception);
            }
        });
    }

    /**
     * add community response
     *
     * @param questionId Id for question
     * @param text       text for response
     * @param handler    success, error
     */
    public void addResponse(int questionId, final String text, final AsyncHandler<CommunityResponse> handler) throws
            IOException {
        RequestParams params = new RequestParams()
                .command("addResponse")
                .add("userId", SnappiiApplication.getInstance().getUserInfo().getId())
                .add("questionId", questionId)
                .add("text", text);

        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String xml) {

                // Same wrapper stripping as addQuestion, but with "<response><id>" tags. The id is
                // kept as a string, so no numeric parse can fail here.
                String stringId = xml.replace("<response><id>", "");
                stringId = stringId.replace("</id></response>", "");

                CommunityResponse result = new CommunityResponse();

                User user = new User();
                user.setName(SnappiiApplication.getInstance().getUserInfo().getName());

                result.setId(stringId);
                result.setText(text);
                result.setDate(DateTimeUtils.convertDateToLocalString(new Date(), "datetime"));
                result.setUser(user);
                handler.onSuccess(result);
            }

            @Override
            public void onError(Exception exception) {
                handler.onError(exception);
            }
        });
    }

    private void checkAndAddSubscriptionFlag(RequestParams params) {
        // Sends the current subscription purchase state as a boolean "isSubscriber" flag.
        params.add("isSubscriber", PurchaseHelper.isSubscriptionPurchased());
    }

    /**
     * Sends form field data for PDF generation. Local images in the form become multipart
     * attachments. With a handler the call is asynchronous and returns null; without one it
     * returns the synchronous result.
     */
    public SyncCallResult submitPdfForm(String formId, String fileName, JsonArray formData, DatasourceItem currentItem,
                                        AsyncHandler<String> handler) throws IOException {
        Config config = SnappiiApplication.getConfig();

        RequestParams params = new RequestParams().command("pdfFormSubmit")
                .add("appDbId", config.getAppDbId())
                .add("appId", config.getAppId())
                .add("format", "json")
                .add("userReportType", 0)
                .add("userId", SnappiiApplication.getInstance().getUserInfo().getId())
                .add("file", fileName);
        checkAndAddSubscriptionFlag(params);

        if (StringUtils.isNotBlank(formId)) {
            params.add("formId", formId);
        }

        // Image fields are rewritten before sending. An empty value drops the field from the data
        // entirely. An http(s) value stays as a URL. A local path or file: URI is attached as
        // "AttachedFile0", "AttachedFile1" and so on, and the field's value is replaced by that
        // name. The JsonObjects are modified in place, so the caller's formData elements change
        // too.
        int attachedFileIndex = 0;
        JsonArray resultData = new JsonArray();
        for (JsonElement element : formData) {
            JsonObject field = element.getAsJsonObject();
            if (field.has("type") && field.get("type").getAsString().equals("image")) {
                String path = element.getAsJsonObject().get("value").getAsString();
                if (StringUtils.isEmpty(path)) {
                    continue;
                }
                // local images are attached to the request and referenced by the attachment name
                if (!path.startsWith("http")) {
                    if (path.startsWith("file:")) {
                        // A file: URI is reduced to its filesystem path so a File can be opened
                        // for the attachment.
                        path = Uri.parse(path).getPath();
                    }
                    File file = new File(path);
                    params.add("AttachedFile" + String.valueOf(attachedFileIndex), file);
                    element.getAsJsonObject().remove("value");
                    element.getAsJsonObject().addProperty("value", "AttachedFile" + String.valueOf(attachedFileIndex));
                    attachedFileIndex++;
                }
            }
            resultData.add(element);
        }

        JsonObject data = new JsonObject();
        data.add("data", resultData);
        if (currentItem != null) {
            // The item's raw values are serialized with Gson next to the form data, which gives
            // the server the context of the current record.
            data.add("currentItem", new Gson().toJsonTree(currentItem.getRawValues()));
        }
        params.add("data", data);

        return doSnappiiRequest(params, handler);
    }

    /**
     * Uploads local media referenced by an add or update before the query is sent. The field type
     * from the data source picks the content type, and fields with unknown types or missing
     * definitions are skipped. When an upload returns a value, it replaces the map entry in place,
     * so the query then carries remote URLs instead of local paths.
     */
    private void uploadImages(int dataSourceId, Map<String, String> values, Config config, Integer userId,
                              int appDbId) throws IOException {
        DataSource dataSource = config.getDataSourceById(dataSourceId);
        if (dataSource == null) {
            Timber.e("Unexpected datasource Datasource = %s", dataSourceId);
            return;
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String fieldId = entry.getKey();
            Timber.d(fieldId);
            DataField field = dataSource.getFieldById(fieldId);
            if (field == null) {
                Timber.e("Unexpected datasource field Datasource=" + dataSource.getId() + " Field=" + fieldId);
                continue;
            }

            ContentType contentType;
            switch (field.getFieldType()) {
                case "photoset":
                    contentType = ContentType.PHOTO_SET;
                    break;
                case "image":
                    contentType = ContentType.IMAGE;
                    break;
                case "audio":
                    contentType = ContentType.AUDIO;
                    break;
                case "video":
                    contentType = ContentType.VIDEO;
                    break;
                default:
                    contentType = ContentType.UNKNOWN;
                    break;
            }

            if (!ContentType.UNKNOWN.equals(contentType)) {
                String value = entry.getValue();
                // An empty value has nothing to upload, so the field keeps its empty value.
                if (StringUtils.isEmpty(value)) {
                    Timber.d("Uploading image value is empty");
                    continue;
                }
                String uploadedValue;
                if (ContentType.PHOTO_SET.equals(contentType)) {
                    uploadedValue = uploadPhotoSet(value, userId, appDbId);
                } else {
                    uploadedValue = uploadFileOffline(value, contentType, userId, appDbId);
                }
                // A null result, which comes from a missing file or an empty photo set, leaves the
                // original value in the map.
                if (uploadedValue != null) {
                    entry.setValue(uploadedValue);
                }
            }
        }
    }

    private String uploadFileOffline(String filePath, ContentType contentType, Integer userId, int appDbId)
            throws IOException {
        // Uploads go to the "offline" folder with no progress listener. Remote URLs and empty
        // paths are returned unchanged by uploadFileIfNeeded.
        return uploadFileIfNeeded(filePath, "offline", contentType, null, userId, appDbId);
    }

    private String uploadPhotoSet(String value, Integer userId, int appDbId) throws IOException {
        // Parses the stored photo-set value, uploads each local photo, and returns the whole list
        // re-serialized with Gson. An empty set returns null so the caller keeps the original
        // value.
        List<SPhotoSetValue.PhotoItem> photos = DataSourceUtils.createSPhotoSetValueForPhotoSetField(value).getData();
        if (photos.isEmpty()) {
            return null;
        }
        for (SPhotoSetValue.PhotoItem photo : photos) {
            String url = photo.getUrl();
            String uploadedUrl = uploadFileOffline(url, ContentType.PHOTO_SET, userId, appDbId);
            // Only photos that were local get new URLs. A thumbnail URL is derived from the
            // upload: ".../abc_orig.jpg" splits at "_orig" into ".../abc", and "_thumb.jpg" is
            // appended to give ".../abc_thumb.jpg".
            if (uploadedUrl != null && FileUtils.isLocalFile(url)) {
                photo.setUrl(uploadedUrl);
                photo.setThumbnail(uploadedUrl.split("_orig")[0] + "_thumb.jpg");
            }
        }
        return new Gson().toJson(photos);
    }

    /**
     * Dispatches a query to the matching synchronous operation. Adds and updates upload their
     * media first, so the values they send already hold remote URLs. Removes run without a
     * handler. Any other query type throws IllegalArgumentException.
     */
    public DataSourceOperationResult performQuery(DataQueryBase query, Config config, Integer userId, int appDbId)
            throws IOException {
        if (query instanceof AddDataQuery) {
            AddDataQuery addQuery = (AddDataQuery) query;
            uploadImages(query.getDataSourceId(), addQuery.getValues(), config, userId, appDbId);
            return dataSourceAdd(addQuery);
        }
        if (query instanceof RemoveDataQuery) {
            return dataSourceRemove((RemoveDataQuery) query, null);
        }
        if (!(query instanceof UpdateDataQuery)) {
            throw new IllegalArgumentException("Invalid type of query");
        }
        UpdateDataQuery updateQuery = (UpdateDataQuery) query;
        uploadImages(query.getDataSourceId(), updateQuery.getNewValues(), config, userId, appDbId);
        return dataSourceUpdate(updateQuery);
    }

    /**
     * Synchronous update. New values become the set clause, and a where clause is added only when
     * where items exist. Success means the server reported at least one affected primary key.
     * Parse failures yield an unsuccessful result, while network failures propagate as
     * IOException.
     */
    public DataSourceUpdateResult dataSourceUpdate(UpdateDataQuery query) throws IOException {
        DataSourceUpdateResult result = new DataSourceUpdateResult();
        Config config = SnappiiApplication.getConfig();
        JSONObject setClause = new JSONObject(query.getNewValues());
        try {
            RequestParams params = new RequestParams().command("listOperation")
                    .add("operation", "update")
                    .add("userId", SnappiiApplication.getInstance().getUserInfo().getId())
                    .add("appDbId", config.getAppDbId())
                    .add("setClause", setClause.toString())
                    .add("datasourceId", query.getDataSourceId())
                    .add("deviceId", Utils.getDeviceId())
                    .add("info", getUserInfo())
                    .add("format", "json")
                    .add("codeVersion", CODE_VERSION);
            if (!query.getWhereItems().isEmpty()) {
                addWhereParam(params, query);
            }
            addOwnerId(params);

            // The request is sent and its response parsed in one step. An empty key list counts as
            // failure even when the request itself succeeded.
            List<String> affectedKeys = JsonResponseParser.parseAffectedPrimaryKeys(
                    doDataSourceSnappiiRequest(params, null));
            result.setSuccess(!affectedKeys.isEmpty());
            result.setAffectedPrimaryKeys(affectedKeys);
        } catch (JsonParseException | JSONException e) {
            Timber.e(e);
            result.setSuccess(false);
        }
        return result;
    }

    public DataSourceCustomCommandResult executeCustomListOperation(CustomListOperationCommand command)
            throws IOException {
        // Synchronous. A JSON parse error returns a fresh result marked unsuccessful instead of
        // throwing.
        String response = SyncCallResult.getStringResult(executeCommand(command));
        DataSourceCustomCommandResult result;
        try {
            result = JsonResponseParser.parseCustomDatasourceCommandResult(response);
        } catch (JSONException e) {
            Timber.e(e);
            result = new DataSourceCustomCommandResult();
            result.setSuccess(false);
        }
        return result;
    }

    public DataSourceAddResult dataSourceAdd(AddDataQuery query) throws IOException {
        Config config = SnappiiApplication.getConfig();
        String deviceId = Utils.getDeviceId();

        // Synchronous add. Values are copied key by key into the set clause, and an entry whose
        // put fails is logged and skipped while the rest are still sent. A network failure throws
        // IOException. An unparseable response yields a result marked unsuccessful.
        RequestParams params = new RequestParams().command("listOperation")
                .add("operation", "add")
                .add("userId", SnappiiApplication.getInstance().getUserInfo().getId())
                .add("appDbId", config.getAppDbId())
                .add("datasourceId", query.getDataSourceId())
                .add("deviceId", deviceId)
                .add("info", getUserInfo())
                .add("format", "json")
                .add("codeVersion", CODE_VERSION);
        addOwnerId(params);

        JSONObject setClause = new JSONObject();
        for (Map.Entry<String, String> entry : query.getValues().entrySet()) {
            try {
                setClause.put(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        params.add("setClause", setClause.toString());
        Timber.d(params.toString());

        String response = doDataSourceSnappiiRequest(params, null);
        Timber.d(response);

        DataSourceAddResult result;
        try {
            result = JsonResponseParser.parseDsAddResult(response);
        } catch (JSONException e) {
            Timber.e(e);
            result = new DataSourceAddResult();
            result.setSuccess(false);
        }
        return result;
    }

    public DataSourceRemoveResult dataSourceRemove(RemoveDataQuery query,
                                                   final AsyncHandler<DataSourceRemoveResult> userHandler)
            throws IOException, IllegalArgumentException {
        String deviceId = Utils.getDeviceId();
        Config config = SnappiiApplication.getConfig();
        Timber.d("dataSourceRemove");
        SnappiiApplication app = SnappiiApplication.getInstance();

        RequestParams params = new RequestParams();
        params.command("listOperation");
        params.add("operation", "delete");
        params.add("userId", app.getUserInfo().getId());
        params.add("appDbId", config.getAppDbId());
        params.add("deviceId", deviceId);
        params.add("datasourceId", query.getDataSourceId());
        params.add("format", "json");
        params.add("codeVersion", CODE_VERSION);
        addOwnerId(params);

        // As in select, a where-formatting failure is rethrown unchecked as
        // IllegalArgumentException before anything is sent.
        try {
            addWhereParam(params, query);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot add where clause", e);
        }

        if (userHandler != null) {
            doDataSourceSnappiiRequest(params, new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        // A JsonParseException from parsing goes through this handler's own
                        // onError, which forwards it to the caller's handler.
                        DataSourceRemoveResult removeResult = JsonResponseParser.parseDsRemoveResult(result);
                        userHandler.onSuccess(removeResult);
                    } catch (JsonParseException e) {
                        onError(e);
                    }
                }

                @Override
                public void onError(Exception ex) {
                    userHandler.onError(ex);
                }
            });
            return null;
        } else {
            String response = doDataSourceSnappiiRequest(params, null);
            DataSourceRemoveResult result = new DataSourceRemoveResult();
            try {
                // In synchronous mode, success means at least one primary key was reported as
                // deleted. A parse failure returns an unsuccessful result rather than throwing.
                List<String> affectedKeys = JsonResponseParser.parseAffectedPrimaryKeys(response);
                result.setSuccess(!affectedKeys.isEmpty());
                result.setAffectedPrimaryKeys(affectedKeys);
            } catch (JsonParseException e) {
                Timber.e(e, "on dataSource remove");
                result.setSuccess(false);
            }
            return result;
        }
    }

    /**
     * Uploads a file for a bulk "multipleadd" into a data source, together with the field mapping.
     * The request is sent only when a handler is given. With a null handler, the parameters are
     * built and nothing is sent.
     */
    public void uploadDataToDatasource(SDataUploadValue uploadValue, int dataSourceId,
                                       final AsyncHandler<String> handler) {
        String deviceId = Utils.getDeviceId();
        Config config = SnappiiApplication.getConfig();
        Timber.d("uploadDataToDatasource");
        SnappiiApplication app = SnappiiApplication.getInstance();

        RequestParams params = new RequestParams();
        params.command("listOperation");
        params.add("operation", "multipleadd");
        params.add("datasourceId", dataSourceId);
        params.add("appDbId", config.getAppDbId());
        params.add("addType", uploadValue.getAddType());
        params.add("userId", app.getUserInfo().getId());
        params.add("deviceId", deviceId);
        params.add("info", getUserInfo());
        params.add("codeVersion", CODE_VERSION);
        params.add("file", new File(uploadValue.getLoadedPath()));

        try {
            // A failure to build the mapping is only printed. The request then goes out without
            // "uploadTemplate".
            addDataMappingParam(params, uploadValue.getFieldsMapping());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (handler != null) {
            try {
                doDataSourceSnappiiRequest(params, new BaseAsyncHandler<String>() {
                    @Override
                    public void onSuccess(String result) {
                        handler.onSuccess(result);
                    }

                    @Override
                    public void onError(Exception ex) {
                        handler.onError(ex);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies the field mapping into a JSON object sent as "uploadTemplate". An empty map still
     * sends an empty object.
     */
    private void addDataMappingParam(RequestParams params, HashMap<String, String> fieldsMapping) throws JSONException {
        JSONObject mapping = new JSONObject();
        for (Map.Entry<String, String> entry : fieldsMapping.entrySet()) {
            mapping.put(entry.getKey(), entry.getValue());
        }
        params.add("uploadTemplate", mapping);
    }

    /**
     * Wraps the formatted where items as {"where": [...]}. When there are no items, "whereClause"
     * is left out entirely rather than sent empty.
     */
    private void addWhereParam(RequestParams params, DataQueryWithWhere query) throws JSONException {
        JSONObject whereClause = new JSONObject();
        JSONArray whereItems = query.formatWhereClauses();
        if (whereItems.length() > 0) {
            whereClause.put("where", whereItems);
            params.add("whereClause", whereClause);
        }
    }

    public void postActions(String actions, int userId) throws IOException {
        String appId = SnappiiApplication.getConfig().getAppId();
        RequestParams params = new RequestParams().command("postActions")
                .add("actions", actions)
                .add("appId", appId)
                .add("deviceId", Utils.getDeviceId())
                .add("userId", userId);
        // In preview mode the request also carries a "testedAppId" parameter, with the value set
        // on the next line.
        if (SnappiiApplication.getInstance().isPreview()) {
            params.add("testedAppId", "YOUR_TESTED_APP_ID");
        }
        // The request is sent and the result is not used by the caller. API errors from the server
        // are only logged, while other errors go to the base handler's default handling.
        doSnappiiRequest(params, new BaseAsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                super.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                if (e instanceof SnappiiApiException) {
                    Timber.e("postActions:" + e.getMessage());
                } else {
                    super.onError(e);
                }
            }
        });
    }

    /**
     * Asks the server to build a PDF of the given items. It either emails the PDF or returns a
     * link to it. Recipient and message text have user tags replaced from the current user.
     */
    public void sendDataItemsPDF(List<DatasourceItem> items, AdvancedControl control, String reportFileName,
                                 final boolean sendEmail, AsyncHandler<String> handler)
            throws IOException, JSONException {
        String email = UserLoginInfo.replaceUserTags(control.getEmailAddress(),
                SnappiiApplication.getInstance().getUserInfo());
        // a zero email format falls back to the format configured for sharing from the app
        int emailFormat = control.getEmailFormat() == 0 && control.getEmailFormatForSharingFromApp().isPresent()
                ? control.getEmailFormatForSharingFromApp().get() : control.getEmailFormat();

        RequestParams params = new RequestParams().command("sendDataItemsPDF")
                .add("appDbId", SnappiiApplication.getConfig().getAppDbId())
                .add("datasourceId", control.getDataSourceId())
                .add("email", email)
                .add("emailFormat", emailFormat)
                .add("sendEmail", sendEmail)
                .add("includeUserInfo", control.getIncludeUserInfoToShare())
                .add("format", "json");

        if (control.hasPdfReportTemplate()) {
            params.add("pdfReportTemplateId", control.getPdfReportTemplateId());
        }
        // A custom report file name is sent only when emailing and the name is non-empty. For link
        // requests the name is dropped.
        if (StringUtils.isNotEmpty(reportFileName) && sendEmail) {
            params.add("reportFileName", reportFileName);
        }
        if (StringUtils.isNotBlank(control.getSharingBinding())) {
            // The sharing binding is parsed as JSON and nested under "sharingBindings". Malformed
            // JSON throws an unchecked parse exception before any request is sent.
            JsonElement sharingBindings = new JsonParser().parse(control.getSharingBinding());
            JsonObject bindingData = new JsonObject();
            bindingData.add("sharingBindings", sharingBindings);
            params.add("bindingData", bindingData);
        }

        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        if (userInfo != null) {
            params.add("userId", userInfo.getId());
        }
        if (StringUtils.isNotBlank(control.getSubject())) {
            params.add("subject", control.getSubject());
        }
        if (StringUtils.isNotBlank(control.getMessage())) {
            params.add("message", UserLoginInfo.replaceUserTags(control.getMessage(), userInfo));
        }
        params.add("data", getDataItems(items, control.getDataSourceId()));

        // When no email is sent, the response is reduced to its link before reaching the caller.
        // Parse failures are routed to onError. The request handler wraps this one once more
        // through the BaseAsyncHandler constructor.
        BaseAsyncHandler<String> resultHandler = new BaseAsyncHandler<String>(handler) {
            @Override
            public void onSuccess(String result) {
                try {
                    if (!sendEmail) {
                        super.onSuccess(JsonResponseParser.parseLinkResponse(result));
                    } else {
                        super.onSuccess(result);
                    }
                } catch (Exception e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
            }
        };
        doSnappiiRequest(params, new BaseAsyncHandler<String>(resultHandler));
    }

    /**
     * Serializes items as {"dataItems":[{"fields":[{name,type,value},...]},...]}. Fields are
     * visited in the data source's field map order, and only fields present in an item's values
     * are written. A location becomes "lat,lng", for example "10.5,20.25". A calendar uses its own
     * format as the type, and a missing date becomes "". A missing image path becomes "". All
     * other values use toString with type "text".
     */
    private String getDataItems(List<DatasourceItem> items, int dataSourceId) throws JSONException {
        Map<String, DataField> fields = SnappiiApplication.getConfig().getDataSourceById(dataSourceId).getFields();
        JSONObject result = new JSONObject();
        JSONArray itemsArray = new JSONArray();
        for (DatasourceItem item : items) {
            Map<String, SValue> values = item.getValues();
            JSONObject itemObject = new JSONObject();
            JSONArray fieldsArray = new JSONArray();
            for (Map.Entry<String, DataField> entry : fields.entrySet()) {
                String fieldId = entry.getValue().getId();
                if (values.containsKey(fieldId)) {
                    SValue value = values.get(fieldId);
                    JSONObject fieldObject = new JSONObject();
                    if (value instanceof SLocationValue) {
                        fieldObject.put("name", fieldId);
                        fieldObject.put("type", "location");
                        SLocationValue locationValue = (SLocationValue) value;
                        fieldObject.put("value", locationValue.getLatitude() + "," + locationValue.getLongitude());
                    } else if (value instanceof SCalendarValue) {
                        fieldObject.put("name", fieldId);
                        SCalendarValue calendarValue = (SCalendarValue) value;
                        fieldObject.put("type", calendarValue.getFormat());
                        if (calendarValue.getCalendar() != null) {
                            fieldObject.put("value", DateTimeUtils.convertDateToLocalString(
                                    calendarValue.getCalendar().getTime(), calendarValue.getFormat()));
                        } else {
                            fieldObject.put("value", "");
                        }
                    } else if (value instanceof SImageValue) {
                        fieldObject.put("name", fieldId);
                        fieldObject.put("type", "image");
                        String path = ((SImageValue) value).getPath();
                        if (path == null) {
                            path = "";
                        }
                        fieldObject.put("value", path);
                    } else {
                        fieldObject.put("name", fieldId);
                        fieldObject.put("type", "text");
                        fieldObject.put("value", value.toString());
                    }
                    fieldsArray.put(fieldObject);
                }
            }
            itemObject.put("fields", fieldsArray);
            itemsArray.put(itemObject);
        }
        result.put("dataItems", itemsArray);
        return result.toString();
    }

    /**
     * Returns empty or remote paths unchanged and returns null when a local path is not a regular
     * file. Otherwise it uploads the file under a new GUID name that keeps the extension, so
     * "photo.jpg" becomes "<guid>.jpg", and returns the uploaded URL. A null userId becomes the
     * text "null" in the resource path, through String.valueOf.
     */
    public String uploadFileIfNeeded(String filePath, String folder, ContentType contentType,
                                     UploadProgressListener listener, Integer userId, int appDbId)
            throws IOException {
        if (StringUtils.isEmpty(filePath)) {
            return filePath;
        }
        if (!FileUtils.isLocalFile(filePath)) {
            return filePath;
        }
        // A file: URI is converted to a plain path. Other local paths are used as given.
        String path = filePath.startsWith("file:") ? Uri.parse(filePath).getPath() : filePath;
        File file = new File(path);
        if (!file.isFile()) {
            Timber.e("Incorrect file path");
            return null;
        }
        String guid = Utils.guid();
        String fileExtension = FileUtils.getFileExtension(file);
        String fileName = StringUtils.isNotBlank(fileExtension) ? guid + "." + fileExtension : guid;
        String userIdString = String.valueOf(userId);

        AwsWrapper awsWrapper = AwsWrapper.get();
        URL url = awsWrapper.uploadFile(
                awsWrapper.getResourceUrl(appDbId, userIdString, contentType, folder, fileName), file, listener);
        Timber.d("amazon image url: %s", url.toString());
        return url.toString();
    }

    public Map<String, String> getLocalizableStrings(long appDbId, final AsyncHandler<Map<String, String>> handler)
            throws IOException {
        // Requested encrypted and with a compressed response. In synchronous mode any parse
        // failure is rethrown as IOException. In async mode parse failures go to the handler and
        // null is returned.
        RequestParams params = new RequestParams().command("getLocalizableStrings")
                .add("appDbId", appDbId)
                .add("format", "json");

        if (handler == null) {
            SyncCallResult result = doSnappiiRequest(params, null, true, true);
            try {
                return JsonResponseParser.parseLocalizationStrings(SyncCallResult.getStringResult(result));
            } catch (Exception e) {
                Timber.e(e);
                throw new IOException(e);
            }
        }

        doSnappiiRequest(params, new AsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    Map<String, String> strings = JsonResponseParser.parseLocalizationStrings(result);
                    handler.onSuccess(strings);
                } catch (Exception e) {
                    handler.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                handler.onError(e);
            }
        }, true, true);
        return null;
    }

    public void getQRCodes(Integer appDbId, String deviceId, final AsyncHandler<List<QRCode>> handler) {
        String appState = SnappiiApplication.getConfig().getAppState();
        // Fetches only the first 25 QR codes, starting at offset 0. Unlike most calls it passes
        // appState explicitly. Errors thrown while sending are passed to handler.onError.
        RequestParams params = new RequestParams().command("getQRCodes")
                .add("appState", appState)
                .add("appDbId", appDbId)
                .add("deviceId", deviceId)
                .add("start", 0)
                .add("pageSize", 25);

        try {
            doSnappiiRequest(params, new AsyncHandler<String>() {
                @Override
                public void onSuccess(String xml) {
                    try {
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        // external entities in the server response are not resolved
                        factory.setExpandEntityReferences(false);
                        try {
                            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (ParserConfigurationException e) {
                            Timber.w(e);
                        }
                        // Each "qrCode" element is read by scanning its direct children for "tag"
                        // and "content" text. Other children are ignored. An empty tag or content
                        // element has no first child, so the resulting exception is caught and
                        // reported through onError.
                        NodeList qrCodeNodes = factory.newDocumentBuilder()
                                .parse(new ByteArrayInputStream(xml.getBytes()))
                                .getElementsByTagName("qrCode");
                        int count = qrCodeNodes.getLength();
                        List<QRCode> qrCodes = new ArrayList<>();
                        for (int i = 0; i < count; i++) {
                            QRCode qrCode = new QRCode();
                            NodeList childNodes = qrCodeNodes.item(i).getChildNodes();
                            int childCount = childNodes.getLength();
                            for (int j = 0; j < childCount; j++) {
                                Node node = childNodes.item(j);
                                String nodeName = node.getNodeName();
                                if ("tag".equals(nodeName)) {
                                    qrCode.setTag(node.getFirstChild().getNodeValue());
                                } else if ("content".equals(nodeName)) {
                                    qrCode.setContent(node.getFirstChild().getNodeValue());
                                }
                            }
                            qrCodes.add(qrCode);
                        }
                        handler.onSuccess(qrCodes);
                    } catch (Exception e) {
                        handler.onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });
        } catch (Exception e) {
            handler.onError(e);
        }
    }

    public void getCoupon(String qrCodeId, String redeem, AsyncHandler<String> handler) {
        Config config = SnappiiApplication.getConfig();
        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        // A null QR code id is sent as an empty string. Exceptions from sending go to the handler
        // instead of being thrown.
        RequestParams params = new RequestParams().command("getCoupon")
                .add("qrCodeId", qrCodeId == null ? "" : qrCodeId)
                .add("format", "json")
                .add("appDbId", config.getAppDbId())
                .add("deviceId", Utils.getDeviceId())
                .add("redeem", redeem)
                .add("userId", userInfo.getId());
        try {
            doSnappiiRequest(params, handler);
        } catch (Exception e) {
            handler.onError(e);
        }
    }

    /**
     * Same parameters as getCoupon but with the "scanCoupon" command. A null handler makes the
     * call synchronous and returns the response string. With a handler, null is returned.
     */
    public String scanCoupon(String qrCodeId, String redeem, AsyncHandler<String> handler) throws IOException {
        Config config = SnappiiApplication.getConfig();
        UserLoginInfo userInfo = SnappiiApplication.getInstance().getUserInfo();
        RequestParams params = new RequestParams().command("scanCoupon")
                .add("qrCodeId", qrCodeId == null ? "" : qrCodeId)
                .add("format", "json")
                .add("appDbId", config.getAppDbId())
                .add("deviceId", Utils.getDeviceId())
                .add("redeem", redeem)
                .add("userId", userInfo.getId());
        if (handler == null) {
            return SyncCallResult.getStringResult(doSnappiiRequest(params, null));
        }
        try {
            doSnappiiRequest(params, handler);
        } catch (Exception e) {
            handler.onError(e);
        }
        return null;
    }

    /**
     * executes snappii request with given params
     *
     * @param params    request params
     * @param handler   when async request, if null makes sync request
     * @param encrypt   encrypt call params
     * @param compress  compress server response
     * @return SyncCallResult for sync call, null for async call
     * @throws IOException for sync call
     */
    SyncCallResult doSnappiiRequest(RequestParams params, final AsyncHandler<String> handler,
                                    boolean encrypt, boolean compress) throws IOException {

        // The random id tags the outgoing and incoming log lines and is passed to the PostRequest,
        // so a request can be matched with its result in the logs.
        String requestId = UUID.randomUUID().toString();

        // Every request carries the platform value 2 and the current code version, added after the
        // caller's fields.
        params.add("platform", 2);
        params.add("codeVersion", CODE_VERSION);
        Map<String, Object> paramsMap = params.getParams();

        // appState comes from the loaded config only if the caller did not set it, a config exists
        // and the state is non-empty.
        if (!params.has("appState")) {
            Config config = SnappiiApplication.getConfig();
            if (config != null) {
                String appState = config.getAppState();
                if (appState.length() > 0) {
                    params.add("appState", appState);
                }
            }
        } else {
            Timber.d("Appstate:" + params.get("appState"));
        }

        if (compress) {
            params.add("useCompression", "true");
        }

        params.add("encodeResponse", "false");

        // Only parameter names are logged, not their values.
        Timber.i("-> :" + requestId + ":" + params.getParams().keySet());

        Uri.Builder builder = Uri.parse(SnappiiApplication.getInstance().getProcessorUrl()).buildUpon();
        // All parameters are first encoded into the processor URL's query. That encoded query is
        // what gets encrypted when encryption is on.
        params.addToUri(builder);

        Uri uri = builder.build();

        // paramsMap was captured before params is replaced, so the loop below still reads the
        // original entries. Files and streams cannot travel in the encrypted query text, so each
        // one is re-added by its original key as a separate part beside the single "request"
        // field.
        if (encrypt) {
            params = new RequestParams();

            String encodedQuery = uri.getEncodedQuery();
            String encoded = Encryptor.Encrypt(encodedQuery);
            params.add("request", encoded);

            for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();

                if ((value instanceof File) || (value instanceof InputStream)) {
                    params.add(key, value);
                }
            }

            // the query is sent encrypted, so it is cleared from the uri
            Uri.Builder rootUriBuilder = uri.buildUpon();
            rootUriBuilder.clearQuery();

            uri = rootUriBuilder.build();
        }

        final RequestParams finalParams = params;
        // The response handler gets the same compression and encryption flags as the request, so
        // it can decode the body in the matching way.
        final ApiResponseHandler snappiiResponseHandler = new ApiResponseHandler.Builder()
                .useCompression(compress)
                .useEncryption(encrypt)
                .build();

        if (handler != null) {
            // The wrapper only adds log lines tagged with the request id. It then delegates to the
            // caller's handler through BaseAsyncHandler's super calls.
            BaseAsyncHandler<String> wrappedHandler = new BaseAsyncHandler<String>(handler) {
                @Override
                public void onSuccess(String result) {
                    Timber.i("<- :" + requestId + " async result received");
                    super.onSuccess(result);
                }

                @Override
                public void onError(Exception e) {
                    Timber.e(e, "<- :" + requestId + " async error");
                    super.onError(e);
                }
            };

            PostRequest postRequest = new PostRequest(httpClient, requestId,
                    uri.toString(), finalParams, snappiiResponseHandler);
            // In async mode the request runs through PostRequestAsync and null is returned at
            // once. Results arrive later through wrappedHandler.
            new PostRequestAsync(postRequest, wrappedHandler).execute();
            return null;
        } else {
            PostRequest postRequest = new PostRequest(httpClient, requestId,
                    uri.toString(), finalParams, snappiiResponseHandler);

            // In synchronous mode the result is logged with the request id and returned, errors
            // included. Callers must check hasError themselves.
            SyncCallResult syncResult = postRequest.execute();
            if (syncResult.hasError()) {
                Timber.e(syncResult.exception, "<- :" + requestId + " sync error: " + syncResult.errorMessage);
            } else {
                Timber.i("<- :" + requestId + " sync result received");
            }
            return syncResult;
        }
    }

    /**
     * execute snappii data source request and unpack network errors as IOException exception.
     *
     * @return Response for sync call, null else.
     */
    private String doDataSourceSnappiiRequest(RequestParams params, final AsyncHandler<String> handler, boolean
            encrypt, boolean compress)
            throws IOException {
        // For data-source calls, a synchronous error becomes an IOException that wraps the
        // result's exception. A successful call returns the response body. In async mode errors
        // reach the handler and null is returned.
        if (handler != null) {
            doSnappiiRequest(params, handler, encrypt, compress);
            return null;
        } else {
            SyncCallResult result = doSnappiiRequest(params, null, encrypt, compress);
            if (result.hasError()) {
                throw new IOException(result.exception);
            } else {
                return result.validResponse;
            }
        }
    }

    /**
     * execute snappii data source request with default parameters (when we don't need specify encrypt and compress) and
     * unpack network errors as IOException exception
     *
     * @return Response for sync call, null else.
     */
    private String doDataSourceSnappiiRequest(RequestParams params, AsyncHandler<String> handler) throws IOException {
        // Same defaults as the two-argument doSnappiiRequest: an encrypted query and an
        // uncompressed response.
        return doDataSourceSnappiiRequest(params, handler, true, false);
    }

    public StartOAuthResponse startOAuth(Integer dataSourceId, Integer consumerId) throws IOException {
        UserLoginInfo info = SnappiiApplication.getInstance().getUserInfo();
        RequestParams params = new RequestParams();
        // The command is set through the raw "cmd" key. The data source and consumer ids are added
        // only when non-null. The call is synchronous, and the authentication URL is parsed from
        // the response body.
        params.add("cmd", "startOAuth").add("deviceId", Utils.getDeviceId()).add("userId", info.getId()).add("format",
                "json");
        if (dataSourceId != null) {
            params.add("datasourceId", dataSourceId);
        }

        if (consumerId != null) {
            params.add("consumerId", consumerId);
        }

        SyncCallResult result = doSnappiiRequest(params, null);
        String stringResult = SyncCallResult.getStringResult(result);
        return JsonResponseParser.parseAuthenticationUrl(stringResult);
    }

    public void verifyOAuth(int dataSourceId, final AsyncHandler<String> handler) {
        UserLoginInfo info = SnappiiApplication.getInstance().getUserInfo();

        RequestParams params = new RequestParams();
        // An IOException raised while sending is printed and also passed to the handler. The
        // success callback reduces the response with parseVerifyOAuth before passing it on.
        params.add("cmd", "verifyOAuth").add("deviceId", Utils.getDeviceId()).add("dataSourceId",
                dataSourceId).add("userId", info.getId()).add("format", "json");


        try {
            doSnappiiRequest(params, new AsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    String response = JsonResponseParser.parseVerifyOAuth(result);
                    handler.onSuccess(response);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            handler.onError(e);
        }
    }

    public String getAmazonToken(GetAmazonTokenCommand command) throws IOException {
        // Synchronous. The command's own flags decide encryption, and the raw body string is
        // returned.
        SyncCallResult result = executeCommand(command);
        return SyncCallResult.getStringResult(result);
    }

    public String doPostRequest(String url, RequestParams params, AsyncHandler<String> handler) throws
            ExecutionException, InterruptedException {
        String requestId = UUID.randomUUID().toString();

        // Posts to an arbitrary URL through the shared client. ApiResponseHandler.bypass replaces
        // the encryption and compression decoding used for backend calls.
        PostRequest postRequest = new PostRequest(httpClient, requestId, url, params, ApiResponseHandler.bypass());

        if (handler == null) {
            return SyncCallResult.getStringResult(postRequest.execute());
        } else {
            new PostRequestAsync(postRequest, handler).execute();
            return null;
        }
    }

    public String doGetRequest(String url, RequestParams params, AsyncHandler<String> handler) throws
            ExecutionException, InterruptedException {
        GetRequest getRequest = new GetRequest(httpClient, url, params, handler);

        if (handler == null) {
            // With no handler, the GetRequest AsyncTask runs on the thread pool executor, and
            // get() blocks the calling thread until its result is available.
            return getRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
        } else {
            getRequest.execute();
            return null;
        }
    }

    /**
     * Sends several data queries in one "packageRequest", keyed by the caller's map keys. The
     * response is split back into per-query results by parsePackedRequestResult, using the same
     * map. In synchronous mode parse failures become IOException. A query that cannot be
     * serialized throws IllegalArgumentException without a cause.
     */
    public DataSourcePackedRequestResult dataSourcePackedRequest(
            Map<String, DataQueryBase> dataQueryBaseMap, final BaseAsyncHandler<DataSourcePackedRequestResult> handler)
            throws IOException {

        SnappiiApplication app = SnappiiApplication.getInstance();
        Config config = SnappiiApplication.getConfig();

        RequestParams params = new RequestParams();
        params.add("cmd", "packageRequest").add("appDbId", config.getAppDbId()).add("deviceId", Utils.getDeviceId())
                .add("userId",
                        app.getUserInfo().getId()).add("format", "json").add("codeVersion", CODE_VERSION);
        addOwnerId(params);

        try {
            addQueriesToPackedParam(params, dataQueryBaseMap);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Cannot add query");
        }
        if (handler != null) {
            BaseAsyncHandler<String> baseHandler = new BaseAsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        DataSourcePackedRequestResult packedRequestResult =
                                JsonResponseParser.parsePackedRequestResult(dataQueryBaseMap, result);
                        handler.onSuccess(packedRequestResult);
                    } catch (Exception e) {
                        handler.onError(e);
                    }
                }

                @Override
                public void onError(Exception ex) {
                    Timber.e(ex.getMessage() != null ? ex.getMessage() : ex.toString());
                    handler.onError(ex);
                }
            };

            doSnappiiRequest(params, baseHandler);
            return null;
        } else {
            SyncCallResult result = doSnappiiRequest(params, null);
            String resultString = SyncCallResult.getStringResult(result);
            try {
                return JsonResponseParser.parsePackedRequestResult(dataQueryBaseMap, resultString);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Produces {"commands":[{...query fields..., "id":"<map key>", "cmd":"listOperation"}, ...]}.
     * Queries follow the map's key iteration order. Each "cmd" is set after toJson, so it replaces
     * any "cmd" that toJson produced.
     */
    private void addQueriesToPackedParam(RequestParams params, Map<String, DataQueryBase> queries) throws JSONException {

        JSONObject resultQuery = new JSONObject();
        JSONArray queriesArray = new JSONArray();

        for (String key : queries.keySet()) {
            DataQueryBase dataQueryBase = queries.get(key);
            JSONObject queryJson = dataQueryBase.toJson();

			/*
			 * adds 'id' field to data query json. We should identify query to
			 * parse response data right way.
			 */
            queryJson.put("id", key);
            queryJson.put("cmd", "listOperation");

            queriesArray.put(queryJson);
        }

        resultQuery.put("commands", queriesArray);
        params.add("commands", resultQuery);

    }

    /**
     * Exceptions raised while sending are only logged, so the handler is not called in that case.
     * On success the link is extracted from the response before being delivered, and parse
     * failures go to onError.
     */
    public void getReportLink(final String reportId, final AsyncHandler<String> handler) throws Exception {
        RequestParams params = new RequestParams();
        params.command("getReportLink").add("reportId", reportId).add("format", "json");
        try {
            doSnappiiRequest(params, new BaseAsyncHandler<String>(handler) {
                @Override
                public void onSuccess(String result) {
                    try {
                        final String link = JsonResponseParser.parseLinkResponse(result);
                        super.onSuccess(link);
                    } catch (Exception e) {
                        super.onError(e);
                    }
                }

                @Override
                public void onError(Exception e) {
                    super.onError(e);
                }
            });
        } catch (IOException e) {
            Timber.e(e, "getReportLink");
        }

    }

    /**
     * Sends the values as parameters to the URL given as dataSourceName. The action type must be
     * exactly "GET" or "POST", and the match is case-sensitive. Any other value returns "" without
     * sending anything. A null handler makes the chosen request synchronous.
     */
    public String executeExternalServerRequest(String dataSourceName, Map<String, String> values, String actionType,
                                               AsyncHandler<String> handler) throws ExecutionException,
            InterruptedException {

        RequestParams params = new RequestParams();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            params.add(entry.getKey(), entry.getValue());
        }

        if (actionType.equals("GET")) {
            return doGetRequest(dataSourceName, params, handler);
        } else if (actionType.equals("POST")) {
            return doPostRequest(dataSourceName, params, handler);
        }

        return "";
    }

}

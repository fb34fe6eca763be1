/*
 * Turns server response strings into result objects for data source operations, reports, reviews,
 * OAuth, versions and localization. Most methods parse with org.json, while
 * parseAffectedPrimaryKeys and parseAppVersionResponse use Gson. parsePackedRequestResult is the
 * hub for batched data source calls: it takes each data source's sub-object from the combined
 * response and sends it, as a string, to the select, remove, update or add parser that matches the
 * query's type. Several parsers accept an element that can be one object or an array, and wrap a
 * lone object in a one-element array so one loop handles both.
 */
package com.solrafen.snappii.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.configloader.ConfigVersion;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataQueryBase;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceOperationResult;
import com.solrafen.snappii.database.query.DataSourcePackedRequestResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.DataSourceUpdateResult;
import com.solrafen.snappii.database.query.RemoveDataQuery;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.network.exceptions.SnappiiApiExceptionHelper;
import com.solrafen.snappii.network.transferobjects.CommunityQuestionsResult;
import com.solrafen.snappii.network.transferobjects.Review;
import com.solrafen.snappii.network.transferobjects.StartOAuthResponse;
import com.solrafen.snappii.network.transferobjects.User;
import com.solrafen.snappii.ui.view.BusinessReviews;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static methods and no fields, so calls need no instance and share no state.
 */
public class JsonResponseParser {

    /**
     * Builds a select result from a response whose root holds "list", with "total" and "item"
     * inside it; a root without "list" is handed to parseSingleValueResponse instead. Every field
     * of every item is passed to both fill helpers, so plain values and aggregate values come from
     * the same pass over the keys.
     */
    public static DataSourceSelectResult parseDsResponse(DataSource ds, String response, final Aggregates aggregates) throws JSONException {
        final DataSourceSelectResult dsResult = new DataSourceSelectResult();

        final JSONObject jRoot = new JSONObject(response);
        // The raw string is passed on and parsed a second time by the single-value parser.
        if (!jRoot.has("list")) {                               // parse single value
            return parseSingleValueResponse(ds, response);
        }

        final JSONObject jList = jRoot.getJSONObject("list");
        // "total" is read as a string and parsed, so a non-numeric total throws
        // NumberFormatException; it is set before the item check, so a list with no items still
        // reports its total while success is false.
        final int total = Integer.parseInt(jList.getString("total"));
        dsResult.setTotal(total);

        JSONArray jItemArray;
        // isNull is true both when "item" is absent and when it is JSON null, and either case ends
        // with success false and no items.
        if (jList.isNull("item")) {
            dsResult.setSuccess(false);
            return dsResult;
        }
        dsResult.setSuccess(true);
        Object item = jList.get("item");
        // For example, "item":{"name":"a"} becomes a one-element array, while any value that is
        // neither an object nor an array fails the cast below.
        if (item instanceof JSONObject) {                    // create JSONArray from one JSON object
            jItemArray = new JSONArray();
            jItemArray.put(item);
        } else {
            jItemArray = (JSONArray) item;
        }

        ArrayList<DatasourceItem> items = new ArrayList<DatasourceItem>();
        for (int i = 0; i < jItemArray.length(); i++) {
            JSONObject jItem = jItemArray.getJSONObject(i);
            DatasourceItem dsItem = new DatasourceItem();
            // Each item is tagged with the data source id so later code can tell which source it
            // came from.
            dsItem.setDataSourceId(ds.getId());
            Iterator<String> keyIterator = jItem.keys();
            while (keyIterator.hasNext()) {
                String fieldName = keyIterator.next();
                String value = jItem.getString(fieldName);

                DataSourceUtils.fillDataSourceItem(ds, dsItem, fieldName, value);
                DataSourceUtils.fillAggregateDataSourceItem(ds, dsItem, aggregates, fieldName, value);
            }
            items.add(dsItem);
        }
        dsResult.setItems(items);
        return dsResult;
    }

    /**
     * Reads result.value as text and turns it into at most one item stored under the key "result".
     * For example, "42" gives error code 0, total 1 and one item; "Error:5" gives error code 5 and
     * total 0; "_nodata_" gives total 0 with error code 0. Success is not set here.
     */
    private static DataSourceSelectResult parseSingleValueResponse(DataSource ds, String response) throws JSONException {
        DataSourceSelectResult dsResult = new DataSourceSelectResult();
        JSONObject jResult = new JSONObject(response);
        String result = jResult.getJSONObject("result").getString("value");

        final DatasourceItem dsItem = new DatasourceItem();
        final int errorCode = parseErrorCode(result);
        dsResult.setErrorCode(errorCode);
        dsItem.setDataSourceId(ds.getId());
        // A value such as "Error:abc" has no numeric code, parseErrorCode returns 0, and the text
        // itself is stored as the item's value.
        if (errorCode == 0 && !"_nodata_".equals(result)) {
            dsResult.setTotal(1);
            final SValue value = new SValue();
            value.setTextValue(result);
            dsItem.getValues().put("result", value);
            dsResult.getItems().add(dsItem);
        } else {
            dsResult.setTotal(0);
        }
        return dsResult;
    }


    /**
     * Success means the response named at least one affected key; structural problems surface as
     * JsonParseException from parseAffectedPrimaryKeys.
     */
    public static DataSourceRemoveResult parseDsRemoveResult(String response) throws JsonParseException {
        DataSourceRemoveResult result = new DataSourceRemoveResult();
        final List<String> primaryKeys = parseAffectedPrimaryKeys(response);
        result.setSuccess(!primaryKeys.isEmpty());
        result.setAffectedPrimaryKeys(primaryKeys);
        return result;
    }

    /**
     * Follows the same rule as the remove parser: success is true only when the key list is
     * non-empty.
     */
    public static DataSourceUpdateResult parseDsUpdateResult(String response) throws JsonParseException {
        DataSourceUpdateResult result = new DataSourceUpdateResult();
        final List<String> primaryKeys = parseAffectedPrimaryKeys(response);
        result.setSuccess(!primaryKeys.isEmpty());
        result.setAffectedPrimaryKeys(primaryKeys);
        return result;
    }

    /**
     * Success depends only on whether the root has "snappii_primary_key"; when it does, its
     * "value" must be present or getString throws JSONException.
     */
    public static DataSourceAddResult parseDsAddResult(String response) throws JSONException {
        DataSourceAddResult result = new DataSourceAddResult();
        JSONObject root = new JSONObject(response);
        if (root.has("snappii_primary_key")) {
            JSONObject primaryKeyObj = root.getJSONObject("snappii_primary_key");
            final String primaryKey = primaryKeyObj.getString("value");
            result.setSuccess(true);
            result.setSnappiiPrimaryKey(primaryKey);
        } else {
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Returns an empty list when the root has no "response" or the response has no "report". For
     * each report the name, URL and content type are required, "isComplete" defaults to true when
     * absent, and "reportId" defaults to an empty string.
     */
    public static List<SharedReport> parseShareReportResponse(String response) throws JSONException {

        final List<SharedReport> results = new ArrayList<SharedReport>();

        JSONObject jRoot = new JSONObject(response);

        if (!jRoot.has("response")) // check if no reports
            return results;

        JSONObject jResponse = jRoot.getJSONObject("response");

        if (jResponse == null || !jResponse.has("report")) {
            return results;
        }

        final Object report = jResponse.get("report");
        JSONArray jReports = null;
        if (report instanceof JSONObject) {
            jReports = new JSONArray();
            jReports.put(report);
        } else if (report instanceof JSONArray) {
            jReports = (JSONArray) report;
        } // @TODO If response doesn't contain report ?

        for (int i = 0; i < jReports.length(); i++) {
            JSONObject jReport = jReports.getJSONObject(i);
            SharedReport sharedReport = new SharedReport();
            sharedReport.name = jReport.getString("reportName");
            sharedReport.url = jReport.getString("reportUrl");
            sharedReport.type = SharedReport.Type
                    .fromValue(jReport.getString("reportContentType"));
            sharedReport.isComplete =
                    !jReport.has("isComplete") || jReport.getBoolean("isComplete");
            sharedReport.reportId = jReport.has("reportId") ? jReport.getString("reportId") : "";
            results.add(sharedReport);
        }
        return results;
    }

    /**
     * Returns result.downloadUrl, and throws a plain Exception when the result object lacks it; a
     * missing "result" throws JSONException instead.
     */
    public static String parseLinkResponse(String response) throws Exception {
        JSONObject jRoot = new JSONObject(response);
        JSONObject jResult = jRoot.getJSONObject("result");

        if (!jResult.has("downloadUrl")) {
            throw new Exception("Make PDF error"); //@TODO добавить текст ошибки если в ответе он пришел?
        }

        return jResult.getString("downloadUrl");
    }

    /**
     * "total" and "averageRating" are required, while "review" is optional, so a response without
     * it yields an empty, non-null review list. Each review needs its date, rating, text and a
     * user object with email, id, locationName and name, otherwise getString or getJSONObject
     * throws.
     */
    public static BusinessReviews parseReviews(String response) throws JSONException {
        BusinessReviews reviews = new BusinessReviews();
        JSONObject jRoot = new JSONObject(response);
        JSONObject jReviews = jRoot.getJSONObject("reviews");
        reviews.setTotalReviews(jReviews.getInt("total"));
        reviews.setAverageRating(jReviews.getDouble("averageRating"));
        reviews.setReviews(new ArrayList<Review>());
        if (jReviews.has("review")) {
            final Object reviewArr = jReviews.get("review");
            JSONArray jReviewArr = null;
            if (reviewArr instanceof JSONObject) {
                jReviewArr = new JSONArray();
                jReviewArr.put(reviewArr);
            } else {
                jReviewArr = (JSONArray) reviewArr;
            }
            for (int i = 0; i < jReviewArr.length(); i++) {
                JSONObject jReview = jReviewArr.getJSONObject(i);
                Review review = new Review();
                review.setDate(jReview.getString("date"));
                review.setRating(jReview.getString("rating"));
                review.setText(jReview.getString("text"));
                User user = new User();
                JSONObject jUser = jReview.getJSONObject("user");
                user.setEmail(jUser.getString("email"));
                user.setId(jUser.getString("id"));
                user.setLocationName(jUser.getString("locationName"));
                user.setName(jUser.getString("name"));
                review.setUser(user);
                reviews.getReviews().add(review);
            }
        }
        return reviews;
    }

    /**
     * The add is judged only by the presence of a "review" key at the root; its content is not
     * checked.
     */
    public static boolean isAddReviewSuccess(String response) throws JSONException {
        JSONObject root = new JSONObject(response);
        return root.has("review");
    }

    /**
     * Returns the number after the "Error:" prefix, or 0 when there is no prefix or the rest is
     * not an integer. For example, "Error:404" gives 404, "Error: 7" gives 0 because the leading
     * space makes parseInt fail, and "OK" gives 0.
     */
    public static int parseErrorCode(String result) {
        if (result.startsWith("Error:")) {
            try {
                return Integer.parseInt(result.substring("Error:".length()));
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    /**
     * Returns null on any JSONException, including a missing "authenticationUrl". When the result
     * has a "user" key, the whole result object, not only the user part, is passed as a string to
     * UserLoginInfo.parseFromString.
     */
    public static StartOAuthResponse parseAuthenticationUrl(String response) {
        try {
            JSONObject jResult = new JSONObject(response).getJSONObject("result");
            String authUrl = jResult.getString("authenticationUrl");
            StartOAuthResponse data = new StartOAuthResponse();
            if (jResult.has("user")) {
                data.setUser(UserLoginInfo.parseFromString(jResult.toString()));
            }
            data.setAuthenticationUrl(authUrl);
            return data;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Any JSONException, such as a missing "result" or "value", is turned into an empty string
     * rather than thrown.
     */
    public static String parseVerifyOAuth(String response) {
        try {
            return new JSONObject(response).getJSONObject("result").getString("value");
        } catch (JSONException e) {
            return "";
        }
    }
    
    /**
     * Reads the affected keys from result.id, or from result.value when there is no "id"; either a
     * JSON array or a comma-separated string is accepted. For example, ["111","222"] and "111,222"
     * both give the list 111, 222. The root must be an object and "result" must exist, or
     * JsonParseException is thrown with the raw response in its message.
     */
    public static List<String> parseAffectedPrimaryKeys(String response) throws JsonParseException {
        final List<String> res = new ArrayList<String>();

        JsonParser parser = new JsonParser();
        final JsonElement rootElement = parser.parse(response);
        if (!rootElement.isJsonObject()) {
            throw new JsonParseException("Failed parsing response: " + response);
        }

        final JsonObject resultElement = rootElement.getAsJsonObject().getAsJsonObject("result");
        if (resultElement == null) {
            throw new JsonParseException("Response does not contain \"result\" element: " + response);
        }

        final JsonElement idElement;
        if (resultElement.has("id")) {
            idElement = resultElement.get("id");
        } else if (resultElement.has("value")) {
            idElement = resultElement.get("value");
        } else {
            throw new JsonParseException("Response does not contain \"id|value\" element: " + response);
        }

        if (idElement.isJsonArray()) {
            //primaryKey=["111","222","333"]
            final JsonArray ids = (JsonArray) idElement;
            for (int i = 0; i < ids.size(); i++) {
                res.add(ids.get(i).getAsString());
            }
        } else {
            //primaryKey=111,222,333
            return Arrays.asList(idElement.getAsString().split(","));
        }

        return res;
    }

    /**
     * Hands the text unchanged to CommunityQuestionsResult.fromXml.
     */
    public static CommunityQuestionsResult parseQuestionsResult(String xml) {
        return CommunityQuestionsResult.fromXml(xml);
    }

    /**
     * Succeeds only when response.result equals "Success" exactly, case included, and then returns
     * report.reportUrl; any other result throws an Exception whose message is the whole raw
     * response.
     */
    public static String parseUrlFromPdfSubmitResult(String jsonString) throws Exception {
        String result = null;
        JSONObject rootObject = new JSONObject(jsonString);
        JSONObject responseObject = rootObject.getJSONObject("response");
        if ("Success".equals(responseObject.getString("result"))) {
            JSONObject reportObject = responseObject.getJSONObject("report");
            result = reportObject.getString("reportUrl");
        } else {
            throw new Exception(jsonString);
        }
        return result;
    }

    /**
     * Walks the keys of queriesMap, and each key must name an object in the response root: a
     * missing key throws JSONException and a non-object fails the cast. A sub-object with "error"
     * becomes an unprocessed item built with status 200; otherwise its string form goes to the
     * parser that matches the query type. A query of any other type leaves dsResult null, so its
     * key is recorded neither as a result nor as unprocessed.
     */
    public static DataSourcePackedRequestResult parsePackedRequestResult(Map<String, DataQueryBase> queriesMap, String responseString) throws JSONException, JsonParseException {
        final JSONObject responseRoot = new JSONObject(responseString);

        DataSourcePackedRequestResult result = new DataSourcePackedRequestResult();

        for (String datasourceId : queriesMap.keySet()) {
            JSONObject dsResponseObject = (JSONObject) responseRoot.get(datasourceId);
            DataQueryBase dsQuery = queriesMap.get(datasourceId);

            final String rawDsResponseString = dsResponseObject.toString();
            DataSourceOperationResult dsResult = null;
            if (dsResponseObject.has("error")) {
                result.addUnprocessedItem(datasourceId, SnappiiApiExceptionHelper.fromResponse(rawDsResponseString, 200));
            } else {
                // The data source comes from the global config by the query's own data source id,
                // not by the map key, and only the select branch uses it.
                DataSource ds = SnappiiApplication.getConfig().getDataSourceById(dsQuery.getDataSourceId());

                if (dsQuery instanceof SelectDataQuery) {
                    SelectDataQuery selectQuery = (SelectDataQuery) dsQuery;

                    DataSourceSelectResult dsSelectResult = JsonResponseParser.parseDsResponse(ds, rawDsResponseString, selectQuery.getAggregates());
                    dsResult = dsSelectResult;
                    // Select items are linked to the query's parent item so nested results keep
                    // their hierarchy.
                    for (DatasourceItem item : dsSelectResult.getItems()) {
                        item.setParentItem(selectQuery.getParentDataSourceItem());
                    }
                } else if (dsQuery instanceof RemoveDataQuery) {
                    dsResult = JsonResponseParser.parseDsRemoveResult(rawDsResponseString);
                } else if (dsQuery instanceof UpdateDataQuery) {
                    dsResult = JsonResponseParser.parseDsUpdateResult(rawDsResponseString);
                } else if (dsQuery instanceof AddDataQuery) {
                    dsResult = JsonResponseParser.parseDsAddResult(rawDsResponseString);
                }

                if (dsResult != null) {
                    result.setResultFor(datasourceId, dsResult);
                }
            }
        }

        return result;
    }

    /**
     * Missing fields take defaults: the version falls back to -1 and forceUpdate to true. For
     * example, {"version":{"value":12}} gives version 12 with forceUpdate true, and {"version":{}}
     * gives -1 with true.
     */
    public static ConfigVersion parseAppVersionResponse(String response) throws JsonParseException {
        JsonParser parser = new JsonParser();
        JsonObject root = parser.parse(response).getAsJsonObject();
        JsonObject version = root.getAsJsonObject("version");
        long versionValue = -1;
        boolean forceUpdate = true;
        if (version.has("value")) {
            versionValue = version.get("value").getAsLong();
        }
        if (version.has("forceUpdate")) {
            forceUpdate = version.get("forceUpdate").getAsBoolean();
        }
        return new ConfigVersion(versionValue, forceUpdate);
    }

    /**
     * strings.value is itself a JSON string holding an object, so it is parsed a second time after
     * the outer parse. Each inner value is then unescaped with Java rules, so a backslash followed
     * by n becomes a newline; the cast throws ClassCastException when value is not a string.
     */
    public static Map<String, String> parseLocalizationStrings(String response) throws JSONException {
        final Map<String, String> res = new HashMap<String, String>();
        JSONObject root = new JSONObject(response);
        JSONObject strings = root.getJSONObject("strings");
        String jsonString = (String)strings.get("value");
        JSONObject resourceStrings = new JSONObject(jsonString);
        Iterator<String> iterator = resourceStrings.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            res.put(key, StringEscapeUtils.unescapeJava(resourceStrings.getString(key)));
        }
        return res;
    }

    /**
     * Code 0 means success, and needUpdate is set only when the result contains it. Any other code
     * gives failure with the text from "message", or from "info" when "message" is absent;
     * getString throws JSONException when neither is present.
     */
    public static DataSourceCustomCommandResult parseCustomDatasourceCommandResult(String responseString) throws JSONException {
        JSONObject responseRoot = new JSONObject(responseString);
        JSONObject result = responseRoot.getJSONObject("result");
        DataSourceCustomCommandResult commandResult = new DataSourceCustomCommandResult();
        int code = result.getInt("code");
        commandResult.setErrorCode(code);
        if (code == 0) {
            commandResult.setSuccess(true);
            if (result.has("needUpdate")) {
                commandResult.setNeedUpdate(result.getBoolean("needUpdate"));
            }
        } else {
            commandResult.setSuccess(false);
            final String messageKey = result.has("message") ? "message" : "info";
            commandResult.setErrorMessage(result.getString(messageKey));
        }
        return commandResult;
    }



}

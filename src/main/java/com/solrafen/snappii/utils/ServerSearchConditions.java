/*
 * Holds server-side search conditions, as where items and request parameters, together with
 * variable values grouped by control id, and turns them into concrete conditions for a query.
 * Callers store values for a control id through setSearchFilterValues or the live map from
 * getSearchFilterValues. replaceVariables then builds a new ServerSearchConditions in which
 * "<name>" placeholders, user and device tags and the "<user.location>" marker are substituted.
 * assignToQuery passes the substituted copy, with unresolved placeholders dropped, to a
 * SelectDataQuery. isFilterReady resolves the same way but keeps unresolved items as blanked
 * copies and checks them against the filter mode, while getVariables lists the placeholder names
 * the conditions use.
 */
package com.solrafen.snappii.utils;

import android.location.Location;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.UserLoginInfo;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.ServerRequestParam;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ServerSearchConditions {

    /**
     * Map key used for the values of a null control id, so getValues(null) and getValues("null")
     * read the same entry.
     */
    private static String KEY_PLACEHOLDER_NULL = "null";

    /**
     * Decides how where items count toward readiness in isFilterReady; fromInt maps the codes 0 to
     * 3 onto the constants in declaration order.
     */
    enum SearchFilterMode {
        ALL_NOT_REQUIRED(0),
        ALL_REQUIRED(1),
        AT_LEAST_ONE_REQUIRED(2),
        CUSTOM(3);

        public final int value;

        SearchFilterMode(int value) {
            this.value = value;
        }

        public static SearchFilterMode fromInt(int value) {
            switch (value) {
                case 0:
                    return ALL_NOT_REQUIRED;
                case 1:
                    return ALL_REQUIRED;
                case 2:
                    return AT_LEAST_ONE_REQUIRED;
                case 3:
                    return CUSTOM;
                default:
                    // Any code outside 0 to 3 is rejected rather than mapped to a default mode.
                    throw new IllegalArgumentException();
            }
        }
    }

    public List<WhereItem> whereItems = new ArrayList<WhereItem>();

    public List<ServerRequestParam> requestParams = new ArrayList<ServerRequestParam>();

    /**
     * Not read within this class; replaceVariables only carries it over into the substituted copy.
     */
    public boolean isAlwaysApply = false;
    /**
     * The default ALL_NOT_REQUIRED makes isFilterReady check only the request parameters.
     */
    private SearchFilterMode searchFilterMode = SearchFilterMode.ALL_NOT_REQUIRED;
    // Variable values grouped by control id
    private transient Map<String, HashMap<String, SValue>> values = new HashMap<>();

    /**
     * replaceVariables copies this mode into each substituted instance, so isFilterReady sees the
     * same mode on the copy.
     */
    public void setSearchFilterMode(SearchFilterMode mode) {
        searchFilterMode = mode;
    }

    /**
     * Returns the values for the null control id, the same bucket replaceVariables reads when
     * called with a null id.
     */
    public HashMap<String, SValue> getSearchFilterValues() {
        return getSearchFilterValues(null);
    }

    /**
     * Returns the stored map itself, creating and registering an empty one on first use, so
     * entries the caller puts into it are seen by later substitutions for the same control id.
     */
    public HashMap<String, SValue> getSearchFilterValues(String controlId) {
        HashMap<String, SValue> values = getValues(controlId);
        if (values == null) {
            values = new HashMap<>();
            addValues(controlId, values);
        }
        return values;
    }

    /**
     * Drops the values of every control id; the where items, request params and mode are kept.
     */
    public void clearValues() {
        this.values.clear();
    }

    private HashMap<String, SValue> getValues(String controlId) {
        String key = (controlId != null) ? controlId : KEY_PLACEHOLDER_NULL;
        return values.get(key);
    }

    private void addValues(String controlId, HashMap<String, SValue> values) {
        String key = (controlId != null) ? controlId : KEY_PLACEHOLDER_NULL;
        this.values.put(key, values);
    }

    /**
     * When the control has no values yet, the given map object itself is stored, so later changes
     * to it show through. Otherwise its entries are merged in with putAll, which replaces values
     * under the same variable names and keeps the others.
     */
    public void setSearchFilterValues(HashMap<String, SValue> filterValues, String controlId) {
        HashMap<String, SValue> values = getValues(controlId);
        if (values == null) {
            addValues(controlId, filterValues);
        } else {
            values.putAll(filterValues);
        }
    }

    /**
     * This public form skips any condition whose variable stays unresolved, so the result holds
     * only conditions with values; the receiver is not changed.
     */
    public ServerSearchConditions replaceVariables(String controlId) {
        return replaceVariables(controlId, true);
    }

    /**
     * Builds a new instance whose values map starts empty. With ignoreEmptyVariables false,
     * unresolved request params are kept unchanged and unresolved where items are kept as copies
     * with blanked values, which lets isFilterReady judge them.
     */
    private ServerSearchConditions replaceVariables(String controlId, boolean ignoreEmptyVariables) {
        ServerSearchConditions searchConditions = new ServerSearchConditions();
        searchConditions.isAlwaysApply = isAlwaysApply;
        searchConditions.searchFilterMode = searchFilterMode;
        if (requestParams != null) {
            searchConditions.requestParams = replaceRequestParams(controlId, ignoreEmptyVariables, requestParams);
        }
        if (whereItems != null) {
            searchConditions.whereItems = replaceSearchFilter(controlId, ignoreEmptyVariables, whereItems);
        }

        return searchConditions;
    }

    private List<ServerRequestParam> replaceRequestParams(String controlId, boolean ignoreEmptyVariables, List<ServerRequestParam> customRequestParams) {
        HashMap<String, SValue> values = getValues(controlId);
        List<ServerRequestParam> replaceParams = new ArrayList<>();
        for (ServerRequestParam param : customRequestParams) {
            // Let's replace user and device tags
            String valueSource = UserLoginInfo.replaceUserTags(param.getValueSource(),
                    SnappiiApplication.getInstance().getUserInfo());
            valueSource = Utils.replaceDeviceTags(valueSource);

            // Only a whole value of the form <name> counts as a variable; any other text,
            // including text left after tag replacement, is sent as a literal.
            String key = parseFilter(valueSource);
            if (org.apache.commons.lang3.StringUtils.isEmpty(key)) {
                // For a literal, the tag-replaced text becomes both the value source and the
                // value.
                ServerRequestParam requestParam = new ServerRequestParam(param.getName(), valueSource, param.isRequired());
                requestParam.setValue(valueSource);
                replaceParams.add(requestParam);
            } else if (values == null) {
                // Here we have no values and let's skip unresolved variables
                if (!ignoreEmptyVariables) {
                    replaceParams.add(param);
                }
            } else {
                SValue value = values.get(key);
                if (value != null && !value.isEmpty()) {
                    // The new param keeps the raw value source and takes the variable's text as
                    // its value; for example, source "<city>" with city mapped to a value whose
                    // text is "Oslo" gives the value "Oslo".
                    ServerRequestParam requestParam = new ServerRequestParam(param.getName(), param.getValueSource(), param.isRequired());
                    requestParam.setValue(value.getTextValue());
                    replaceParams.add(requestParam);
                } else if (!ignoreEmptyVariables) {
                    // When not ignoring, the unresolved param is kept as given, so isFilterReady
                    // can test it with isReady.
                    replaceParams.add(param);
                }
            }
        }
        return replaceParams;
    }

    private List<WhereItem> replaceSearchFilter(String controlId, boolean ignoreEmptyVariables, List<WhereItem> customSearchFilter) {
        HashMap<String, SValue> values = getValues(controlId);
        List<WhereItem> replaceItems = new ArrayList<>();
        for (WhereItem item : customSearchFilter) {

            // Location fields carry two query vars, location and distance, and are resolved apart
            // from single-value fields.
            if (item.getField().getFieldType().equals("location")) {
                //Replace location parameter
                String locationValue = item.getQueryVarValue("location");
                if (locationValue.contains("<user.location>")) {
                    // The marker is replaced by the device location held by the application; the
                    // distance query var is copied without any variable lookup.
                    Location location = SnappiiApplication.getInstance().getLocation();
                    if (location != null) {
                        // Coordinates are joined as "lat,lon", so any comma inside either number
                        // is turned into a dot to keep the pair splittable at a single comma.
                        String latitude = String.valueOf(location.getLatitude()).replace(",", ".");
                        String longitude = String.valueOf(location.getLongitude()).replace(",", ".");
                        HashMap<String, String> queryVars = new HashMap<String, String>();
                        queryVars.put("location", String.format("%s,%s", latitude, longitude));
                        queryVars.put("distance", item.getQueryVarValue("distance"));
                        WhereItem replacedWhereItem = new WhereItem(item.getField(), item.getCondition(), queryVars,
                                item.getComparator());
                        replaceItems.add(replacedWhereItem);
                    } else {
                        // With no device location, the original item, still holding the marker, is
                        // kept only when not ignoring.
                        if (!ignoreEmptyVariables) {
                            replaceItems.add(item);
                        }
                    }
                } else {
                    String key = parseFilter(locationValue);
                    // The variable must hold an SLocationValue; a value of any other type is
                    // treated like a missing one.
                    if (values != null && values.containsKey(key) && values.get(key) instanceof SLocationValue) {
                        SLocationValue value = (SLocationValue) values.get(key);
                        if (value != null && !(value.isEmpty())) {
                            String latitude = String.valueOf(value.getLatitude()).replace(",", ".");
                            String longitude = String.valueOf(value.getLongitude()).replace(",", ".");
                            String distance = item.getQueryVarValue("distance");
                            // Distance may itself be a <name> variable, and an empty or missing
                            // value for it nulls the distance so no item is built. For example,
                            // location "<home>" and distance "<radius>", with home at 52.5, 13.4
                            // and radius "5", give location "52.5,13.4" and distance "5".
                            String distanceKey = parseFilter(distance);
                            if (org.apache.commons.lang3.StringUtils.isNotBlank(distanceKey)) {
                                SValue distanceValue = values.get(distanceKey);
                                if (distanceValue != null && !(distanceValue.isEmpty())) {
                                    distance = distanceValue.getTextValue();
                                } else {
                                    distance = null;
                                }
                            }
                            if (org.apache.commons.lang3.StringUtils.isNotBlank(distance)) {
                                HashMap<String, String> queryVars = new HashMap<>();
                                queryVars.put("location", String.format("%s,%s", latitude, longitude));
                                queryVars.put("distance", distance);
                                WhereItem replacedWhereItem = new WhereItem(item.getField(), item.getCondition(), queryVars,
                                        item.getComparator());
                                replaceItems.add(replacedWhereItem);
                            } else if (!ignoreEmptyVariables) {
                                replaceItems.add(copyItemWithEmptyValue(item));
                            }
                        } else if (!ignoreEmptyVariables) {
                            replaceItems.add(copyItemWithEmptyValue(item));
                        }
                    } else if (!ignoreEmptyVariables) {
                        replaceItems.add(copyItemWithEmptyValue(item));
                    }
                }
            } else {
                // Non-location items use their single query var value, with user and device tags
                // replaced before the variable check.
                String rightPar = item.getQuerySingleVarValue();
                if (rightPar != null) {
                    String result = rightPar;
                    result = UserLoginInfo.replaceUserTags(result,
                            SnappiiApplication.getInstance().getUserInfo());
                    // Let's replace device tags
                    result = Utils.replaceDeviceTags(result);

                    String key = parseFilter(result);
                    if (values != null && values.containsKey(key)) {
                        SValue value = values.get(key);
                        if (value != null && !(value.isEmpty())) {
                            // A list value expands into a bracketed group: an opening bracket
                            // carrying the item's comparator, one item per entry joined by OR,
                            // then a closing bracket. Entries a and b give an opening bracket,
                            // field cond a OR, field cond b OR, then a closing bracket.
                            if (value instanceof SListValue) {
                                SListValue list = (SListValue) value;
                                if (!list.getData().isEmpty()) {
                                    replaceItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", item.getComparator()));
                                    for (String data : list.getData()) {
                                        replaceItems.add(new WhereItem(item.getField(), item.getCondition(), data, "OR"));
                                    }
                                    replaceItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", item.getComparator()));
                                } else if (!ignoreEmptyVariables) {
                                    replaceItems.add(copyItemWithEmptyValue(item));
                                }
                                // Skips the text handling below, so the list is not also added as
                                // one single value.
                                continue;
                            }

                            String textValue;
                            // Dates are sent as text converted to UTC, using the value's own
                            // format.
                            if (value instanceof SCalendarValue) {
                                SCalendarValue dateValue = (SCalendarValue) value;
                                textValue = DateTimeUtils.formatLocalDateTimeToUTC(dateValue.getFormat(), ((SCalendarValue) value).getCalendar().getTime());
                            } else {
                                textValue = value.getTextValue();
                            }
                            replaceItems.add(new WhereItem(item.getField(), item.getCondition(),
                                    textValue, item.getComparator()));
                        } else if (!ignoreEmptyVariables) {
                            replaceItems.add(copyItemWithEmptyValue(item));
                        }
                    } else if (key == null) {
                        if (!ignoreEmptyVariables || !result.isEmpty()) {
                            replaceItems.add(new WhereItem(item.getField(), item.getCondition(),
                                    result, item.getComparator()));
                        }
                    } else if (!ignoreEmptyVariables) {
                        // A placeholder with no stored value, or with no values for the control at
                        // all, becomes a blanked copy when not ignoring.
                        replaceItems.add(copyItemWithEmptyValue(item));
                    }
                } else if (!ignoreEmptyVariables) {
                    replaceItems.add(copyItemWithEmptyValue(item));
                }
            }
        }

        // The whole result is wrapped in one pair of brackets joined with AND, so the substituted
        // items, OR groups included, form a single unit. An empty result gets no brackets.
        if (!replaceItems.isEmpty()) {
            replaceItems.add(0, new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
            replaceItems.add(replaceItems.size(), new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
        }

        return replaceItems;
    }

    /**
     * Copies the query vars into a new map and blanks every value there, keeping field, condition,
     * comparator and the required flag. The item still exists for readiness checks but carries no
     * value, and the source item's map is left untouched.
     */
    private WhereItem copyItemWithEmptyValue(WhereItem item) {
        HashMap<String, String> emptyQueryVars = new HashMap<>(item.getQueryVars());
        for (Map.Entry<String, String> entry : emptyQueryVars.entrySet()) {
            entry.setValue("");
        }
        WhereItem newItem = new WhereItem(item.getField(), item.getCondition(), emptyQueryVars, item.getComparator());
        newItem.setRequired(item.isRequired());
        return newItem;
    }

    private String parseFilter(String filter) {
        // Returns the text between < and > only when the whole string is wrapped that way and at
        // least one character lies inside: "<>" and "a<b>" give null, while "<city>" gives "city".
        if (filter.startsWith("<") && filter.endsWith(">") && filter.length() > 2) {
            return filter.substring(1, filter.length() - 1);
        }
        return null;
    }

    /**
     * Collects placeholder names from the query vars of every where item, then from request param
     * value sources, in that order and with duplicates kept. For example, query vars location
     * "<home>" and distance "<radius>" give home and radius.
     */
    public List<String> getVariables() {
        // The copy holds new lists that point to the same item objects.
        ServerSearchConditions copy = new ServerSearchConditions();
        if (whereItems != null) {
            copy.whereItems.addAll(whereItems);
        }
        if (requestParams != null) {
            copy.requestParams.addAll(requestParams);
        }
        copy.replaceVariables(null, false);
        List<String> variables = new ArrayList<>();

        for (WhereItem item : copy.whereItems) {
            Set<String> keys = item.getQueryVars().keySet();
            for (String key : keys) {
                String rightPar = item.getQueryVarValue(key);
                if (rightPar != null) {
                    String variable = parseFilter(rightPar);
                    // Tags written as <...>, such as <user.location>, are listed too, here as
                    // user.location, because the scan reads the values before tag replacement.
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(variable)) {
                        variables.add(variable);
                    }
                }
            }
        }

        for (ServerRequestParam param : copy.requestParams) {
            String variable = parseFilter(param.getValueSource());
            if (org.apache.commons.lang3.StringUtils.isNotBlank(variable)) {
                variables.add(variable);
            }
        }

        return variables;
    }

    public boolean isFilterReady(String controlId) {
        // Resolves without ignoring, so conditions still missing a value stay in the lists as
        // blanked items or unchanged params for the checks below.
        ServerSearchConditions whereFilterAndParams = replaceVariables(controlId, false);

        boolean ready;
        // AT_LEAST_ONE_REQUIRED starts false and ORs item readiness in, while the other modes
        // start true and AND it in. With no non-service items, AT_LEAST_ONE_REQUIRED therefore
        // stays false and the filter is not ready.
        switch (searchFilterMode) {
            case AT_LEAST_ONE_REQUIRED:
                ready = false;
                break;
            default:
                ready = true;
                break;
        }
        final SearchFilterMode searchFilterMode = whereFilterAndParams.searchFilterMode;
        List<WhereItem> searchFilter = whereFilterAndParams.whereItems;
        List<ServerRequestParam> requestParams = whereFilterAndParams.requestParams;

        // ALL_NOT_REQUIRED ignores where items entirely, leaving the request params to decide.
        if (searchFilterMode != SearchFilterMode.ALL_NOT_REQUIRED) {
            for (WhereItem whereItem : searchFilter) {
                if (whereItem.isServiceItem()) {
                    continue;
                }
                switch (searchFilterMode) {
                    case ALL_REQUIRED:
                        ready &= whereItem.isReadyForSearch(false);
                        break;
                    case AT_LEAST_ONE_REQUIRED:
                        // For example, items reporting false and then true give false | false |
                        // true = true.
                        ready |= whereItem.isReadyForSearch(false);
                        break;
                    case CUSTOM:
                        // Unlike ALL_REQUIRED, CUSTOM passes true to isReadyForSearch; what that
                        // flag changes is decided inside WhereItem.
                        ready &= whereItem.isReadyForSearch(true);
                        break;
                    default:
                        break;
                }
            }
        }

        if (!ready) {
            return false;
        }

        // Every request param must report isReady, and the first one that does not ends the check
        // with false.
        if (requestParams != null && !requestParams.isEmpty()) {
            for (ServerRequestParam requestParam : requestParams) {
                ready &= requestParam.isReady();
                if (!ready) {
                    return false;
                }
            }
        }

        return ready;
    }

    /**
     * Uses the ignoring form, so only resolved conditions reach the query; the same query object
     * is changed and returned.
     */
    public SelectDataQuery assignToQuery(String controlId, SelectDataQuery query) {
        ServerSearchConditions conditions = replaceVariables(controlId);
        query.setRequestParams(conditions.requestParams);
        query.setWhereItems(conditions.whereItems);
        return query;
    }

}

package com.solrafen.snappii.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Data source rows of the server stand-in: where clauses, sort, grouping and aggregates as the app's
 * DataQueryFormatter, SelectDataQuery and Aggregates write them.
 */
final class Rows {
    private static final Pattern FUNCTION = Pattern.compile("(\\b[^()]+)\\((.*)\\)");
    private static final Pattern DISTANCE = Pattern.compile("\\s*(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)\\s*:\\s*([\\d.]+)\\s*");

    private Rows() {
    }

    /** Where items joined by the comparator each one carries to the next; AND binds tighter than OR, as in SQL. */
    static boolean matches(Map<String, String> row, JsonArray where, Function<Integer, List<Map<String, String>>> tables) {
        if (where == null || where.size() == 0) {
            return true;
        }
        boolean any = false;
        boolean chain = true;
        String connector = null;
        for (JsonElement element : where) {
            JsonObject clause = element.getAsJsonObject();
            boolean value = test(row, clause, tables);
            if (connector == null) {
                chain = value;
            } else if ("OR".equalsIgnoreCase(connector)) {
                any |= chain;
                chain = value;
            } else {
                chain &= value;
            }
            connector = SnappiiServer.str(clause, "comparator");
            if (connector == null) {
                connector = "AND";
            }
        }
        return any || chain;
    }

    private static boolean test(Map<String, String> row, JsonObject clause, Function<Integer, List<Map<String, String>>> tables) {
        String operator = SnappiiServer.str(clause, "operator");
        JsonElement value = clause.get("value");
        if ("brackets".equals(operator)) {
            return matches(row, SnappiiServer.json(value).getAsJsonArray("where"), tables);
        }
        String actual = row.get(SnappiiServer.str(clause, "fieldId"));
        actual = actual == null ? "" : actual;
        if ("in".equals(operator)) {
            JsonObject sub = SnappiiServer.json(value);
            Set<String> values = new HashSet<>();
            JsonArray subWhere = sub.has("where") ? sub.getAsJsonArray("where") : null;
            for (Map<String, String> subRow : tables.apply(sub.get("dataSourceId").getAsInt())) {
                if (matches(subRow, subWhere, tables)) {
                    values.add(subRow.get(sub.get("fieldId").getAsString()));
                }
            }
            return values.contains(actual);
        }
        String wanted = value == null || value.isJsonNull() ? "" : value.getAsString();
        Matcher distance = DISTANCE.matcher(wanted);
        if (distance.matches() && (">=".equals(operator) || "<=".equals(operator))) {
            double miles = distanceMiles(actual, distance.group(1) + "," + distance.group(2));
            double limit = Double.parseDouble(distance.group(3));
            return "<=".equals(operator) ? miles <= limit : miles >= limit && miles != Double.MAX_VALUE;
        }
        if (operator == null) {
            return true;
        }
        switch (operator) {
            case "=":
                return compare(actual, wanted) == 0;
            case "!=":
                return compare(actual, wanted) != 0;
            case ">":
                return compare(actual, wanted) > 0;
            case ">=":
                return compare(actual, wanted) >= 0;
            case "<":
                return compare(actual, wanted) < 0;
            case "<=":
                return compare(actual, wanted) <= 0;
            case "contains":
                return actual.toLowerCase().contains(wanted.toLowerCase());
            case "notContains":
                return !actual.toLowerCase().contains(wanted.toLowerCase());
            default:
                return true;
        }
    }

    static int compare(String a, String b) {
        Double x = number(a);
        Double y = number(b);
        if (x != null && y != null) {
            return Double.compare(x, y);
        }
        return a.compareToIgnoreCase(b);
    }

    private static Double number(String s) {
        try {
            return s == null || s.trim().isEmpty() ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Miles between two "latitude,longitude" texts; MAX_VALUE when one is not a location. */
    static double distanceMiles(String from, String to) {
        String[] a = from == null ? new String[0] : from.split(",");
        String[] b = to.split(",");
        if (a.length < 2 || b.length < 2 || number(a[0]) == null || number(a[1]) == null) {
            return Double.MAX_VALUE;
        }
        double lat1 = Math.toRadians(number(a[0]));
        double lat2 = Math.toRadians(number(b[0]));
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(number(b[1]) - number(a[1]));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(h));
    }

    /** orderBy = {"orderBy": [{"fieldId", "operator": ASC|DESC, "location"?}]} */
    static void sort(List<Map<String, String>> rows, JsonObject orderBy) {
        if (orderBy == null || !orderBy.has("orderBy")) {
            return;
        }
        Comparator<Map<String, String>> order = null;
        for (JsonElement element : orderBy.getAsJsonArray("orderBy")) {
            JsonObject option = element.getAsJsonObject();
            final String field = SnappiiServer.str(option, "fieldId");
            final String location = SnappiiServer.str(option, "location");
            Comparator<Map<String, String>> next = location != null
                    ? Comparator.comparingDouble((Map<String, String> r) -> distanceMiles(r.get(field), location))
                    : (r1, r2) -> compare(value(r1, field), value(r2, field));
            if ("DESC".equalsIgnoreCase(SnappiiServer.str(option, "operator"))) {
                next = next.reversed();
            }
            order = order == null ? next : order.thenComparing(next);
        }
        if (order != null) {
            Collections.sort(rows, order);
        }
    }

    private static String value(Map<String, String> row, String field) {
        String v = row.get(field);
        return v == null ? "" : v;
    }

    /** {type, field} of a function written as "type(field)", null when it is not one. */
    static String[] function(String function) {
        Matcher m = FUNCTION.matcher(function);
        return m.find() ? new String[]{m.group(1).trim().toLowerCase(), m.group(2)} : null;
    }

    /** The key Aggregates reads an aggregate back under: type_field. */
    static String fieldName(String function) {
        String[] f = function(function);
        return f == null ? function : f[0] + "_" + f[1];
    }

    /** count, sum, avg, min, max, first, last of the rows; null for a function this server can't work out. */
    static String aggregate(String function, List<Map<String, String>> rows) {
        String[] f = function(function);
        if (f == null) {
            return null;
        }
        List<String> values = new ArrayList<>();
        for (Map<String, String> row : rows) {
            String v = f[1].isEmpty() ? "" : value(row, f[1]);
            if (f[1].isEmpty() || !v.isEmpty()) {
                values.add(v);
            }
        }
        switch (f[0]) {
            case "count":
                return String.valueOf(values.size());
            case "first":
                return values.isEmpty() ? "" : values.get(0);
            case "last":
                return values.isEmpty() ? "" : values.get(values.size() - 1);
            case "min":
            case "max":
                if (values.isEmpty()) {
                    return "";
                }
                String best = values.get(0);
                for (String v : values) {
                    int c = compare(v, best);
                    if ("min".equals(f[0]) ? c < 0 : c > 0) {
                        best = v;
                    }
                }
                return best;
            case "sum":
            case "avg":
                BigDecimal sum = BigDecimal.ZERO;
                for (String v : values) {
                    if (number(v) != null) {
                        sum = sum.add(new BigDecimal(v.trim()));
                    }
                }
                if ("avg".equals(f[0])) {
                    sum = values.isEmpty() ? BigDecimal.ZERO : sum.divide(new BigDecimal(values.size()), 10, RoundingMode.HALF_UP);
                }
                return sum.stripTrailingZeros().toPlainString();
            default:
                return null;
        }
    }

    /** One row per distinct value of the group fields, holding those values and each aggregate under its type_field key. */
    static List<Map<String, String>> group(List<Map<String, String>> rows, List<String> fields, List<String> functions) {
        Map<List<String>, List<Map<String, String>>> groups = new LinkedHashMap<>();
        for (Map<String, String> row : rows) {
            List<String> key = new ArrayList<>();
            for (String field : fields) {
                key.add(value(row, field));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<Map<String, String>> result = new ArrayList<>();
        for (Map.Entry<List<String>, List<Map<String, String>>> group : groups.entrySet()) {
            Map<String, String> row = new LinkedHashMap<>();
            for (int i = 0; i < fields.size(); i++) {
                row.put(fields.get(i), group.getKey().get(i));
            }
            for (String function : functions) {
                String value = aggregate(function, group.getValue());
                row.put(fieldName(function), value == null ? "" : value);
            }
            result.add(row);
        }
        return result;
    }
}

/*
 * Serves Stripe's token call on a loopback HTTP server: handle reads the bearer key and the form
 * body, createToken checks the card and stores the token while holding the object's lock, and any
 * StripeError becomes the JSON error body and its status; tokens() hands out deep copies of what
 * was issued.
 */
package com.solrafen.snappii.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plain stand-in for Stripe's API, the billing service behind payments/stripe (stripe-java's Token.create). Test
 * code (stubs/server): a small HTTP server on 127.0.0.1, reached through the definition's paymentSettings.apiBase.
 * It answers what the app calls: POST /v1/tokens turns a card (form fields card[number], card[exp_month], ...) into
 * a single-use token, after the checks Stripe makes (a publishable or secret key, the number's Luhn sum, the expiry,
 * the CVC). It charges nothing: charges are the Snappii server's (SnappiiServer declines them unless a test accepts
 * them). Errors are {"error": {type, code, param, message}} with Stripe's HTTP statuses.
 */
public class StripeServer extends LoopbackServer<StripeServer> {
    private static final Gson GSON = new Gson();

    private static class StripeError extends RuntimeException {
        final int status;
        final String type;
        final String code;
        final String param;

        StripeError(int status, String type, String code, String param, String message) {
            super(message);
            this.status = status;
            this.type = type;
            this.code = code;
            this.param = param;
        }
    }

    private int nextId = 1;
    private final Map<String, JsonObject> tokens = new LinkedHashMap<>();

    /** The tokens issued so far, each with its card. */
    public synchronized List<JsonObject> tokens() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject token : tokens.values()) {
            copy.add(token.deepCopy());
        }
        return copy;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            String key = apiKey(exchange.getRequestHeaders().getFirst("Authorization"));
            if ("POST".equals(method) && "/v1/tokens".equals(path)) {
                Map<String, String> p = parseForm(new String(Documents.read(exchange.getRequestBody()), StandardCharsets.UTF_8));
                synchronized (this) {
                    answer = createToken(key, p);
                }
            } else {
                // Every other path or method gets this 404, whereas Stripe also serves other
                // routes such as retrieving a token with GET /v1/tokens/{id}.
                throw new StripeError(404, "invalid_request_error", null, null,
                        "Unrecognized request URL (" + method + ": " + path + ").");
            }
        } catch (StripeError e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("type", e.type);
            error.addProperty("code", e.code);
            error.addProperty("param", e.param);
            error.addProperty("message", e.getMessage());
            answer = new JsonObject();
            answer.add("error", error);
        }
        byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The key of "Bearer <key>": a publishable (pk_) or secret (sk_) key. */
    private static String apiKey(String authorization) {
        String key = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : "";
        if (key.isEmpty()) {
            throw new StripeError(401, "invalid_request_error", null, null, "You did not provide an API key.");
        }
        if (!key.startsWith("pk_") && !key.startsWith("sk_")) {
            throw new StripeError(401, "invalid_request_error", null, null, "Invalid API Key provided: " + key);
        }
        return key;
    }

    private JsonObject createToken(String key, Map<String, String> p) {
        String number = p.getOrDefault("card[number]", "").replaceAll("[\\s-]", "");
        if (!number.matches("\\d{12,19}") || !luhn(number)) {
            throw cardError("incorrect_number", "number", "Your card number is incorrect.");
        }
        int month = toInt(p.get("card[exp_month]"));
        if (month < 1 || month > 12) {
            throw cardError("invalid_expiry_month", "exp_month", "Your card's expiration month is invalid.");
        }
        int year = toInt(p.get("card[exp_year]"));
        year = year < 100 ? year + 2000 : year;
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        if (year < thisYear || year > thisYear + 50) {
            throw cardError("invalid_expiry_year", "exp_year", "Your card's expiration year is invalid.");
        }
        if (year == thisYear && month < now.get(Calendar.MONTH) + 1) {
            throw cardError("invalid_expiry_month", "exp_month", "Your card's expiration month is invalid.");
        }
        String cvc = p.get("card[cvc]");
        if (cvc != null && !cvc.matches("\\d{3,4}")) {
            throw cardError("invalid_cvc", "cvc", "Your card's security code is invalid.");
        }

        JsonObject card = new JsonObject();
        card.addProperty("id", "card_" + nextId++);
        card.addProperty("object", "card");
        card.addProperty("brand", brand(number));
        card.addProperty("last4", number.substring(number.length() - 4));
        card.addProperty("exp_month", month);
        card.addProperty("exp_year", year);
        // Funding is always "credit" here, whereas Stripe reports the card's actual funding type,
        // such as debit or prepaid.
        card.addProperty("funding", "credit");
        card.addProperty("cvc_check", cvc == null ? null : "unchecked");
        for (String field : new String[]{"name", "address_line1", "address_line2", "address_city", "address_state",
                "address_zip", "address_country"}) {
            card.addProperty(field, p.get("card[" + field + "]"));
        }

        JsonObject token = new JsonObject();
        token.addProperty("id", "tok_" + nextId++);
        token.addProperty("object", "token");
        token.addProperty("type", "card");
        token.addProperty("client_ip", "127.0.0.1");
        token.addProperty("created", System.currentTimeMillis() / 1000);
        token.addProperty("livemode", key.contains("_live_"));
        token.addProperty("used", false);
        token.add("card", card);
        tokens.put(token.get("id").getAsString(), token);
        return token;
    }

    private static StripeError cardError(String code, String param, String message) {
        return new StripeError(402, "card_error", code, param, message);
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static String brand(String number) {
        int two = Integer.parseInt(number.substring(0, 2));
        int four = Integer.parseInt(number.substring(0, 4));
        if (number.startsWith("4")) {
            return "Visa";
        } else if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return "MasterCard";
        } else if (two == 34 || two == 37) {
            return "American Express";
        } else if (four == 6011 || two == 65 || two == 64) {
            return "Discover";
        } else if (two == 35) {
            return "JCB";
        } else if (two == 30 || two == 36 || two == 38) {
            return "Diners Club";
        }
        return "Unknown";
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    private static Map<String, String> parseForm(String body) throws UnsupportedEncodingException {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (!pair.isEmpty()) {
                p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"),
                        i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return p;
    }
}

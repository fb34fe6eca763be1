/*
 * handle sends a request with an X-Amz-Target header to DynamoDB, a form-encoded POST to STS and
 * anything else to S3, runs that handler under the server's lock, and turns an AwsError into that
 * service's error body. sts fills sessions; DynamoDB calls, S3 PUTs and S3 reads of objects not
 * stored public-read look their credentials up there, so AssumeRoleWithWebIdentity must come
 * first.
 */
package com.solrafen.snappii.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Amazon services that network.amazon.AwsWrapper calls through aws-android-sdk 2.6.30. Test code
 * (stubs/server): a small HTTP server on 127.0.0.1 (the app's R.string.amazonEndpoint) answering, from state kept in
 * memory, STS AssumeRoleWithWebIdentity (the credentials call of the SDK's Cognito flow, for a token that
 * openIdToken signed, as the Snappii server hands them out), S3 PUT and GET of an object (path-style, aws-chunked
 * bodies) and DynamoDB BatchWriteItem and Query (JSON 1.0). S3 and DynamoDB calls need the credentials it issued.
 */
public class AmazonServer extends LoopbackServer<AmazonServer> {
    private static final Charset UTF8 = StandardCharsets.UTF_8;
    private static final byte[] COGNITO_KEY = "Snappii-Cognito-Developer-Key".getBytes(UTF8);
    private static final String DYNAMO_ERROR = "com.amazonaws.dynamodb.v20120810#";
    private static final Pattern CREDENTIAL = Pattern.compile("Credential=([^/,\\s]+)/");
    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();

    private static class Session {
        String identityId;
        String secret;
        String token;
        long expires;
    }

    private static class S3Object {
        byte[] content;
        String contentType;
        boolean publicRead;
    }

    private static class Table {
        final String hashKey;
        final String rangeKey;
        final List<JsonObject> items = new ArrayList<>();

        Table(String hashKey, String rangeKey) {
            this.hashKey = hashKey;
            this.rangeKey = rangeKey;
        }
    }

    private static class AwsError extends RuntimeException {
        final int status;
        final String code;

        AwsError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, S3Object> objects = new LinkedHashMap<>();
    private final Map<String, Table> tables = new HashMap<>();

    /** The token Cognito gives the Snappii server for an identity (GetOpenIdTokenForDeveloperIdentity). */
    public static String openIdToken(String identityId) {
        String subject = Base64.getUrlEncoder().withoutPadding().encodeToString(identityId.getBytes(UTF8));
        return subject + "." + sign(subject);
    }

    public synchronized String url() {
        return "http://127.0.0.1:" + port();
    }

    /** A DynamoDB table with its key: the hash key attribute and the range key attribute (null for none). */
    public synchronized AmazonServer createTable(String name, String hashKey, String rangeKey) {
        tables.put(name, new Table(hashKey, rangeKey));
        return this;
    }

    /** The items of a table, each attribute as its text, in the order of their keys. */
    public synchronized List<Map<String, String>> items(String table) {
        List<Map<String, String>> copy = new ArrayList<>();
        for (JsonObject item : table(table).items) {
            Map<String, String> values = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : item.entrySet()) {
                Map.Entry<String, JsonElement> typed = e.getValue().getAsJsonObject().entrySet().iterator().next();
                values.put(e.getKey(), typed.getValue().isJsonPrimitive() ? typed.getValue().getAsString() : typed.getValue().toString());
            }
            copy.add(values);
        }
        return copy;
    }

    /** The keys ("bucket/key") of the S3 objects kept. */
    public synchronized List<String> objectKeys() {
        return new ArrayList<>(objects.keySet());
    }

    // ---------------------------------------------------------------- HTTP

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        Headers in = exchange.getRequestHeaders();
        byte[] body = Documents.read(exchange.getRequestBody());
        String target = in.getFirst("X-Amz-Target");
        String contentType = in.getFirst("Content-Type");
        boolean sts = contentType != null && contentType.startsWith("application/x-www-form-urlencoded")
                && "POST".equals(exchange.getRequestMethod());
        int status = 200;
        String type;
        byte[] answer;
        Map<String, String> headers = new HashMap<>();
        try {
            synchronized (this) {
                if (target != null) {
                    type = "application/x-amz-json-1.0";
                    answer = GSON.toJson(dynamo(in, target, new JsonParser().parse(new String(body, UTF8)).getAsJsonObject())).getBytes(UTF8);
                } else if (sts) {
                    type = "text/xml";
                    answer = sts(form(new String(body, UTF8))).getBytes(UTF8);
                } else {
                    S3Object object = s3(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), in, body, headers);
                    type = object.contentType;
                    answer = object.content;
                }
            }
        } catch (AwsError e) {
            status = e.status;
            if (target != null) {
                type = "application/x-amz-json-1.0";
                JsonObject error = new JsonObject();
                error.addProperty("__type", e.code.contains("#") ? e.code : DYNAMO_ERROR + e.code);
                error.addProperty("message", e.getMessage());
                answer = GSON.toJson(error).getBytes(UTF8);
            } else if (sts) {
                type = "text/xml";
                answer = ("<ErrorResponse><Error><Type>Sender</Type><Code>" + e.code + "</Code><Message>" + xml(e.getMessage())
                        + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>").getBytes(UTF8);
            } else {
                type = "application/xml";
                answer = ("<Error><Code>" + e.code + "</Code><Message>" + xml(e.getMessage()) + "</Message><RequestId>"
                        + UUID.randomUUID() + "</RequestId></Error>").getBytes(UTF8);
            }
        }
        CRC32 crc = new CRC32();
        crc.update(answer);
        Headers out = exchange.getResponseHeaders();
        out.set("Content-Type", type);
        out.set("x-amz-crc32", String.valueOf(crc.getValue()));
        out.set("x-amzn-RequestId", UUID.randomUUID().toString());
        for (Map.Entry<String, String> header : headers.entrySet()) {
            out.set(header.getKey(), header.getValue());
        }
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(status, head || answer.length == 0 ? -1 : answer.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            if (!head) {
                stream.write(answer);
            }
        }
    }

    // ---------------------------------------------------------------- STS

    private String sts(Map<String, String> p) {
        if (!"AssumeRoleWithWebIdentity".equals(p.get("Action"))) {
            throw new AwsError(400, "InvalidAction", "Could not find operation " + p.get("Action"));
        }
        String token = p.get("WebIdentityToken") == null ? "" : p.get("WebIdentityToken");
        int dot = token.indexOf('.');
        // A token passes only when it is a base64url subject, a dot and the HMAC that sign gives
        // for that subject, as openIdToken builds it; STS instead checks an OpenID Connect token
        // from the role's identity provider.
        if (dot < 0 || !MessageDigest.isEqual(sign(token.substring(0, dot)).getBytes(UTF8), token.substring(dot + 1).getBytes(UTF8))) {
            throw new AwsError(400, "InvalidIdentityToken", "The web identity token is not valid");
        }
        // Only the presence of RoleArn is checked; the role is not looked up and the credentials
        // grant every call, where STS rejects an unknown role and limits credentials to its
        // policy.
        if (p.get("RoleArn") == null || p.get("RoleArn").isEmpty()) {
            throw new AwsError(400, "ValidationError", "RoleArn is required");
        }
        Session session = new Session();
        session.identityId = new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), UTF8);
        session.secret = random(40);
        session.token = random(120);
        // Any duration is taken, with none of the 900-second minimum or role maximum that STS
        // enforces.
        int duration = p.get("DurationSeconds") == null ? 3600 : Integer.parseInt(p.get("DurationSeconds"));
        session.expires = System.currentTimeMillis() + duration * 1000L;
        String accessKeyId = "ASIA" + random(16).toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "X");
        sessions.put(accessKeyId, session);

        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        String role = p.get("RoleArn").substring(p.get("RoleArn").lastIndexOf('/') + 1);
        return "<AssumeRoleWithWebIdentityResponse xmlns=\"https://sts.amazonaws.com/doc/2011-06-15/\">"
                + "<AssumeRoleWithWebIdentityResult>"
                + "<SubjectFromWebIdentityToken>" + xml(session.identityId) + "</SubjectFromWebIdentityToken>"
                + "<Audience>snappii</Audience>"
                + "<AssumedRoleUser><Arn>arn:aws:sts::000000000000:assumed-role/" + xml(role) + "/" + xml(p.get("RoleSessionName"))
                + "</Arn><AssumedRoleId>AROA" + accessKeyId.substring(4) + ":" + xml(p.get("RoleSessionName")) + "</AssumedRoleId></AssumedRoleUser>"
                + "<Credentials><SessionToken>" + session.token + "</SessionToken><SecretAccessKey>" + session.secret
                + "</SecretAccessKey><Expiration>" + iso.format(new Date(session.expires)) + "</Expiration><AccessKeyId>"
                + accessKeyId + "</AccessKeyId></Credentials>"
                + "<Provider>cognito-identity.amazonaws.com</Provider>"
                + "</AssumeRoleWithWebIdentityResult>"
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>"
                + "</AssumeRoleWithWebIdentityResponse>";
    }

    /** The session of a signed request (Authorization's access key id and X-Amz-Security-Token), else null. */
    private Session session(Headers in) {
        // Only the access key id and the security token are compared; the SigV4 signature is not
        // recomputed, so unlike AWS a request signed with a wrong secret still passes.
        String authorization = in.getFirst("Authorization");
        Matcher credential = CREDENTIAL.matcher(authorization == null ? "" : authorization);
        Session session = credential.find() ? sessions.get(credential.group(1)) : null;
        if (session == null || !session.token.equals(in.getFirst("X-Amz-Security-Token"))
                || session.expires < System.currentTimeMillis()) {
            return null;
        }
        return session;
    }

    // ---------------------------------------------------------------- S3

    private S3Object s3(String method, String path, Headers in, byte[] body, Map<String, String> headers) throws AwsError {
        int slash = path.indexOf('/', 1);
        if (slash < 0 || slash == path.length() - 1) {
            throw new AwsError(400, "NotImplemented", "Only objects are served: /bucket/key");
        }
        // Any bucket is accepted without being created first, where S3 answers NoSuchBucket for a
        // bucket that does not exist.
        String name = path.substring(1);
        if ("PUT".equals(method)) {
            if (session(in) == null) {
                throw new AwsError(403, "AccessDenied", "Access Denied");
            }
            S3Object object = new S3Object();
            boolean chunked = "STREAMING-AWS4-HMAC-SHA256-PAYLOAD".equals(in.getFirst("x-amz-content-sha256"));
            // The chunk signatures are dropped unchecked, while S3 verifies each one.
            object.content = chunked ? unchunk(body) : body;
            object.contentType = in.getFirst("Content-Type") == null ? "binary/octet-stream" : in.getFirst("Content-Type");
            object.publicRead = "public-read".equals(in.getFirst("x-amz-acl"));
            objects.put(name, object);
            headers.put("ETag", "\"" + md5(object.content) + "\"");
            S3Object empty = new S3Object();
            empty.content = new byte[0];
            empty.contentType = "application/xml";
            return empty;
        }
        if ("GET".equals(method) || "HEAD".equals(method)) {
            S3Object object = objects.get(name);
            if (object == null) {
                throw new AwsError(404, "NoSuchKey", "The specified key does not exist.");
            }
            if (!object.publicRead && session(in) == null) {
                throw new AwsError(403, "AccessDenied", "Access Denied");
            }
            headers.put("ETag", "\"" + md5(object.content) + "\"");
            return object;
        }
        throw new AwsError(405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
    }

    /** The payload of an aws-chunked body: chunks of "hex-size;chunk-signature=...\r\n" data "\r\n", ending with size 0. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = pos;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.ISO_8859_1);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- DynamoDB

    private JsonObject dynamo(Headers in, String target, JsonObject request) {
        if (session(in) == null) {
            throw new AwsError(400, "com.amazon.coral.service#UnrecognizedClientException", "The security token included in the request is invalid.");
        }
        // Only BatchWriteItem and Query are served; tables come only from createTable, and any
        // other operation, CreateTable included, gives UnknownOperationException.
        switch (target.substring(target.indexOf('.') + 1)) {
            case "BatchWriteItem":
                return batchWrite(request.getAsJsonObject("RequestItems"));
            case "Query":
                return query(request);
            default:
                throw new AwsError(400, "com.amazon.coral.service#UnknownOperationException", "Unknown operation " + target);
        }
    }

    private JsonObject batchWrite(JsonObject requestItems) {
        for (Map.Entry<String, JsonElement> tableRequests : requestItems.entrySet()) {
            Table table = table(tableRequests.getKey());
            for (JsonElement element : tableRequests.getValue().getAsJsonArray()) {
                JsonObject request = element.getAsJsonObject();
                if (request.has("PutRequest")) {
                    JsonObject item = request.getAsJsonObject("PutRequest").getAsJsonObject("Item");
                    JsonObject key = key(table, item);
                    table.items.removeIf(old -> key.equals(key(table, old)));
                    table.items.add(item);
                } else if (request.has("DeleteRequest")) {
                    JsonObject key = key(table, request.getAsJsonObject("DeleteRequest").getAsJsonObject("Key"));
                    table.items.removeIf(old -> key.equals(key(table, old)));
                }
            }
            if (table.rangeKey != null) {
                table.items.sort((a, b) -> compare(a.get(table.rangeKey), b.get(table.rangeKey)));
            }
        }
        // UnprocessedItems is always empty here, and no limit of 25 requests per batch is enforced
        // as in DynamoDB.
        JsonObject result = new JsonObject();
        result.add("UnprocessedItems", new JsonObject());
        return result;
    }

    /** Items whose key attributes equal the KeyConditions (EQ), in range key order, Limit at a time from ExclusiveStartKey. */
    private JsonObject query(JsonObject request) {
        Table table = table(request.get("TableName").getAsString());
        JsonObject conditions = request.getAsJsonObject("KeyConditions");
        List<JsonObject> found = new ArrayList<>();
        // ScanIndexForward is ignored: items keep the order batchWrite leaves them in, where
        // DynamoDB returns them in descending range key order when it is false.
        for (JsonObject item : table.items) {
            boolean matches = true;
            for (Map.Entry<String, JsonElement> condition : conditions.entrySet()) {
                JsonObject c = condition.getValue().getAsJsonObject();
                // Only EQ is supported, and a query with no hash key condition matches every item,
                // where DynamoDB requires an equality on the hash key and also accepts range
                // conditions such as BETWEEN or BEGINS_WITH.
                if (!"EQ".equals(c.get("ComparisonOperator").getAsString())) {
                    throw new AwsError(400, "ValidationException", "Only EQ key conditions are supported");
                }
                matches &= c.getAsJsonArray("AttributeValueList").get(0).equals(item.get(condition.getKey()));
            }
            if (matches) {
                found.add(item);
            }
        }
        int from = 0;
        if (request.has("ExclusiveStartKey")) {
            JsonObject start = request.getAsJsonObject("ExclusiveStartKey");
            while (from < found.size() && !start.equals(key(table, found.get(from)))) {
                from++;
            }
            from++;
        }
        int limit = request.has("Limit") ? request.get("Limit").getAsInt() : Integer.MAX_VALUE;
        int to = (int) Math.min(found.size(), (long) from + limit);
        List<String> projection = new ArrayList<>();
        if (request.has("ProjectionExpression")) {
            // Names are split on commas as they stand, so placeholders from
            // ExpressionAttributeNames are not resolved as DynamoDB resolves them.
            for (String attribute : request.get("ProjectionExpression").getAsString().split(",")) {
                projection.add(attribute.trim());
            }
        }
        JsonArray items = new JsonArray();
        for (JsonObject item : found.subList(Math.min(from, to), to)) {
            JsonObject projected = new JsonObject();
            for (Map.Entry<String, JsonElement> e : item.entrySet()) {
                if (projection.isEmpty() || projection.contains(e.getKey())) {
                    projected.add(e.getKey(), e.getValue());
                }
            }
            items.add(projected);
        }
        JsonObject result = new JsonObject();
        result.add("Items", items);
        result.addProperty("Count", items.size());
        result.addProperty("ScannedCount", items.size());
        if (to < found.size()) {
            result.add("LastEvaluatedKey", key(table, found.get(to - 1)));
        }
        return result;
    }

    private Table table(String name) {
        Table table = tables.get(name);
        if (table == null) {
            throw new AwsError(400, "ResourceNotFoundException", "Requested resource not found: Table: " + name + " not found");
        }
        return table;
    }

    private static JsonObject key(Table table, JsonObject item) {
        JsonObject key = new JsonObject();
        for (String attribute : new String[]{table.hashKey, table.rangeKey}) {
            if (attribute != null) {
                if (!item.has(attribute)) {
                    throw new AwsError(400, "ValidationException", "The provided key element does not match the schema");
                }
                key.add(attribute, item.get(attribute));
            }
        }
        return key;
    }

    private static int compare(JsonElement a, JsonElement b) {
        JsonObject x = a.getAsJsonObject();
        JsonObject y = b.getAsJsonObject();
        if (x.has("N") && y.has("N")) {
            return new BigDecimal(x.get("N").getAsString()).compareTo(new BigDecimal(y.get("N").getAsString()));
        }
        return x.toString().compareTo(y.toString());
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, String> form(String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                try {
                    p.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return p;
    }

    private static String sign(String subject) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(COGNITO_KEY, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(subject.getBytes(UTF8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes).substring(0, length);
    }

    private static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

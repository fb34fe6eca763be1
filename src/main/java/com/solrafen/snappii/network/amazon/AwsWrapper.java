/*
 * Wraps Amazon S3 and DynamoDB clients that authenticate through Cognito credentials, behind a
 * shared instance. A configuration provider is stored by init or loadCachingConfiguration, and get
 * builds the instance from it on first use. The instance builds S3 path strings and uploads files
 * with public-read access while reporting progress. It pages through DynamoDB key queries until no
 * continuation key remains. It writes deduplicated requests in batches of at most 25, making up to
 * three attempts per batch, and reports failures as a FailedBatch instead of throwing.
 */
package com.solrafen.snappii.network.amazon;

import android.content.Context;
import android.text.TextUtils;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCredentialsProvider;
import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.http.ApacheHttpClient;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodbv2.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ReturnConsumedCapacity;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class AwsWrapper {

    /**
     * Provider that get uses to build the instance lazily; null until init or
     * loadCachingConfiguration runs.
     */
    private static AmazonConfigurationProvider configurationProvider;
    /**
     * Shared instance: replaced on every init call, otherwise created once by get.
     */
    private static AwsWrapper AWS_WRAPPER = null;
    private AmazonS3Client s3Client = null;
    private AmazonDynamoDBClient dynamoClient = null;
    private final AmazonConfiguration configuration;

    /**
     * Always builds a new wrapper, even if one exists, so callers holding the old reference keep
     * the old clients and configuration.
     */
    public synchronized static void init(AmazonConfigurationProvider configurationProvider) {
        AwsWrapper.configurationProvider = configurationProvider;
        AWS_WRAPPER = new AwsWrapper(configurationProvider);
    }

    /**
     * Only stores the provider and does not rebuild the wrapper, so it affects clients only if get
     * has not built one yet.
     */
    public synchronized static void loadCachingConfiguration(Context context) {
        NewSnappiiRequestor requestor = NewSnappiiRequestor.getSharedInstance();
        AwsWrapper.configurationProvider = new AmazonConfigurationProvider(context, requestor);
    }

    /**
     * The outer check skips locking once the instance exists, and the inner recheck under the
     * class lock stops two threads from each building one.
     */
    public static AwsWrapper get() {
        if (AWS_WRAPPER == null) {
            synchronized (AwsWrapper.class) {
                if (AWS_WRAPPER == null) {
                    if (configurationProvider == null) {
                        throw new IllegalStateException("Call init first");
                    }
                    AWS_WRAPPER = new AwsWrapper(configurationProvider);
                }
            }
        }
        return AWS_WRAPPER;
    }

    /**
     * Fails with IllegalArgumentException when the provider yields no configuration, before any
     * client is created.
     */
    AwsWrapper(AmazonConfigurationProvider config) {
        this.configuration = config.getConfiguration();
        if (configuration == null) {
            throw new IllegalArgumentException("AmazonConfigurationProvider is null");
        }
        SnappiiCognitoIdentityProvider cognitoIdentityProvider =
                new SnappiiCognitoIdentityProvider(config);
        AWSSecurityTokenServiceClient securityTokenService =
                new AWSSecurityTokenServiceClient(new AnonymousAWSCredentials(), new ClientConfiguration());
        // Only the authenticated role ARN is supplied (the unauthenticated one is null), and the
        // STS client above performs the token exchange without signed credentials of its own.
        CognitoCredentialsProvider credentialsProvider =
                new CognitoCredentialsProvider(cognitoIdentityProvider, null,
                        configuration.getAuthenticatedRoleARN(), securityTokenService);
        // These limits (5 connections, 6 retries, 30000 ms = 30 s socket timeout, HTTPS) apply
        // only to the S3 client built from them.
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setMaxConnections(5);
        clientConfiguration.setMaxErrorRetry(6);
        clientConfiguration.setSocketTimeout(30000);
        clientConfiguration.setProtocol(Protocol.HTTPS);
        ApacheHttpClient client = new ApacheHttpClient(clientConfiguration);
        s3Client = new AmazonS3Client(credentialsProvider, clientConfiguration, client);
        // The DynamoDB client gets the default client configuration, not the one above.
        dynamoClient = new AmazonDynamoDBClient(credentialsProvider);
        // the Amazon endpoint the app is set to (R.string.amazonEndpoint); empty for Amazon's own
        String endpoint = SnappiiApplication.getContext().getString(R.string.amazonEndpoint);
        // STS is redirected too, so the credential exchange reaches the same host as the data
        // calls.
        if (!TextUtils.isEmpty(endpoint)) {
            securityTokenService.setEndpoint(endpoint);
            s3Client.setEndpoint(endpoint);
            dynamoClient.setEndpoint(endpoint);
        }
    }

    /**
     * Returns a slash-joined path, not a full URL, built from the bucket label, not the bucket
     * name used for uploads. For example, userId 42, appId "a1", AUDIO, uuid "u1" and "rec.m4a"
     * give "<label>/42/a1/Audio/u1/rec.m4a". A userId of -1 becomes "ANONYMOUS".
     */
    public String getResourceUrl(int userId, String appId, ContentType contentType, String uuid, String fileName) {
        String bucket = configuration.getBucketLabel();
        String subfolder = getSubfolderToType(contentType);
        String user = -1 == userId ? "ANONYMOUS" : String.valueOf(userId);
        String separator = "/";
        return bucket + separator +  user + separator + appId + separator
                + subfolder + separator + uuid + separator + getFileName(contentType, fileName);
    }

    /**
     * Content types other than the five listed throw, so getResourceUrl throws for them too.
     */
    private String getSubfolderToType(ContentType type) {
        switch (type) {
            case IMAGE:
            case PHOTO_SET:
                return "UserImages";
            case PDF_REPORT:
                return "PdfReports";
            case AUDIO:
                return "Audio";
            case VIDEO:
                return "Video";
            default:
                throw new IllegalArgumentException("cannot upload content with type " + type);
        }
    }

    private String getFileName(ContentType type, String fileName) {
        // Calling equals on the constants keeps a null type from throwing here; images get "_orig"
        // added through FileUtils.addPostfixToFileName with "." as the separator.
        boolean isImage = ContentType.PHOTO_SET.equals(type) || ContentType.IMAGE.equals(type);
        return isImage ? FileUtils.addPostfixToFileName(fileName, ".", "_orig") : fileName;
    }

    /**
     * @param key the name of file that was generated on server
     * @param file the physically way to the file
     * @return the URL to uploaded resource
     */
    public URL uploadFile(String key, File file, final UploadProgressListener progressListener) throws IOException {
        // Uploads go to the configured bucket name rather than the label that getResourceUrl puts
        // in its paths.
        String bucketName = configuration.getBucketName();
        return uploadFile(bucketName, key, file, progressListener);
    }

    /**
     * @param bucketName the full name of bucket
     * @param key the name of file that was generated on server
     * @param file the physically way to the file
     * @return the URL to uploaded resource
     */
    public URL uploadFile(String bucketName, String key, File file, final UploadProgressListener progressListener) throws IOException {
        // Read once before the upload and reported as the total for every progress callback.
        final long dataSize = file.length();
        // The PublicRead ACL makes the object readable by anyone holding the returned URL.
        PutObjectRequest request = new PutObjectRequest(bucketName, key, file)
                .withCannedAcl(CannedAccessControlList.PublicRead);
        if (progressListener != null) {
            request.setGeneralProgressListener(new ProgressListener() {
                // Running byte total for this one request, since each event carries only its own
                // increment.
                private long allTransferedBytes;
                @Override
                public void progressChanged(ProgressEvent progressEvent) {
                    int eventCode = progressEvent.getEventCode();
                    // event codes: 2 - started, 16 - canceled, 4 - completed
                    switch (eventCode) {
                        case 2:
                            progressListener.uploadEvent(UploadProgressListener.UploadEvent.STARTED);
                            break;
                        case 16:
                            progressListener.uploadEvent(UploadProgressListener.UploadEvent.CANCELED);
                            break;
                        case 4:
                            progressListener.uploadEvent(UploadProgressListener.UploadEvent.FINISHED);
                            break;
                        // Any other event code adds its bytes to the total. For example, events of
                        // 8192 and then 4096 bytes report 8192 and then 12288 out of dataSize.
                        default:
                            allTransferedBytes += progressEvent.getBytesTransferred();
                            progressListener.uploadProgressChanged(allTransferedBytes, dataSize);
                            break;
                    }
                }

                {
                    allTransferedBytes = 0;
                }
            });
        }
        // Client errors are rethrown as IOException, so callers handle a single checked type.
        try {
            s3Client.putObject(request);
        } catch (AmazonClientException cause) {
            throw new IOException("Cannot upload file", cause);
        }
        // Reached only after putObject succeeds; the URL is built from the same bucket and key.
        return s3Client.getUrl(bucketName, key);
    }

    /**
     *
     * @param table -  the name of DynamoDb table
     * @param keyName - keys name
     * @param keyValue - keys value
     * @param projectedAttributes - the list of attributes that should be extracted. If this param is null or empty than all table attributes will be extracted
     * @return the result of querying DynamoDb
     * @throws AmazonClientException
     */
    public List<java.util.Map<String, AttributeValue>> queryDynamo(String table, String keyName, AttributeValue keyValue, List<String> projectedAttributes) throws AmazonClientException {
        // An equality condition on the key alone matches every item that shares that key value.
        Map<String, Condition> keyConditions = new HashMap<>();
        keyConditions.put(keyName, new Condition().withComparisonOperator(ComparisonOperator.EQ)
                .withAttributeValueList(keyValue));
        // The 400 limit applies per page, not to the total returned; reads are strongly
        // consistent.
        QueryRequest queryRequest = new QueryRequest()
                .withTableName(table)
                .withKeyConditions(keyConditions)
                .withLimit(400)
                .withConsistentRead(true)
                .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL);
        if (projectedAttributes != null && !projectedAttributes.isEmpty()) {
            String list = TextUtils.join(", ", projectedAttributes);
            queryRequest.setProjectionExpression(list);
        }
        // A null start key makes the first request begin at the start of the key's items.
        Map<String, AttributeValue> lastEvaluatedKey = null;
        List<java.util.Map<String, AttributeValue>> items = new ArrayList<>();
        // Each page starts after the previous page's last key, and the loop ends when no last key
        // is returned. Every page is held in memory, and client exceptions propagate unwrapped.
        do {
            queryRequest = queryRequest.withExclusiveStartKey(lastEvaluatedKey);
            QueryResult queryResult = dynamoClient.query(queryRequest);
            items.addAll(queryResult.getItems());
            lastEvaluatedKey = queryResult.getLastEvaluatedKey();
        } while (lastEvaluatedKey != null);
        return items;
    }

    /**
     * Utilize BatchWrite operation to upload no more than 25 items at a time.
     * Duplicate requests are removed before the requests are split into batches.
     * <p>
     * BatchWriteItem as a whole is not an atomic operation: in a single request some operations
     * might succeed and others might fail. Items that were not processed are returned in UnprocessedItems.
     *
     * @return the failed batch, or null if all requests were written
     */
    public FailedBatch batchWriteToDynamoTable(String tableName, List<WriteRequest> writeRequests) {

        // An empty list returns a FailedBatch with an exception and no unprocessed items, so
        // callers see a failure rather than null.
        if (writeRequests.isEmpty()) {
            final FailedBatch failed = new FailedBatch();
            failed.setException(new RuntimeException("WriteRequests collection is empty"));
            return failed;
        }

        // ImmutableSet.copyOf drops requests that are equal, keeps first-occurrence order and
        // rejects null elements. For example, 60 unique requests become bulks of 25, 25 and 10.
        List<List<WriteRequest>> bulks = Lists.partition(ImmutableSet.copyOf(writeRequests).asList(), 25);
        // Stops at the first failing bulk. Earlier bulks are already written, and later ones are
        // neither sent nor listed in the returned FailedBatch.
        for (List<WriteRequest> bulk : bulks) {
            Map<String, List<WriteRequest>> requestItems = new HashMap<>();
            requestItems.put(tableName, bulk);
            FailedBatch failedBatch = doBatchWriteItemWithRetry(requestItems);
            if(failedBatch != null)
                return failedBatch;
        }
        return null;
    }

    /**
     * check error and unprocessed items and try makes 3 attempts
     */
    private FailedBatch doBatchWriteItemWithRetry(Map<String, List<WriteRequest>> batch) {
        // Counts only the calls that left items unprocessed.
        int attempt = 0;
        do {
            Timber.d("Making the request. Retries = " + attempt);
            final BatchWriteItemResult result;
            try {
                BatchWriteItemRequest requestWrite = new BatchWriteItemRequest()
                        .withRequestItems(batch)
                        .withReturnConsumedCapacity(ReturnConsumedCapacity.TOTAL);
                // The first call sends the whole bulk; later calls send only the items DynamoDB
                // returned as unprocessed.
                result = dynamoClient.batchWriteItem(requestWrite);
            } catch (Exception exception) {
                // e.g : network error
                final FailedBatch failed = new FailedBatch();
                // At this point the batch holds either the original bulk or the items left
                // unprocessed by the previous call, so the FailedBatch lists what may not have
                // been written.
                failed.setUnprocessedItems(batch);
                failed.setException(exception);
                return failed;
            }

            // An empty unprocessed map ends the loop. Retries are sent immediately, with no delay.
            batch = result.getUnprocessedItems();
            Timber.d("Unprocessed Put and Delete requests: \n" + result.getUnprocessedItems());
            // Short-circuiting leaves attempt unchanged on success. Three calls that each leave
            // items raise attempt to 1, 2 and then 3, which returns a failure, so at most three
            // calls are made.
            if (batch.size() > 0 && ++attempt >= 3) {
                final FailedBatch failed = new FailedBatch();
                failed.setUnprocessedItems(batch);
                failed.setException(new RuntimeException("The number of repetitions of requests exceeded"));
                return failed;
            }
        } while (batch.size() > 0);
        // Null tells the caller that every request in the bulk was written.
        return null;

    }

    /**
     * All error and collections that store items does not process successfully during BatchWriteItem
     * underscores that operation failed
     */
    public static class FailedBatch {
        private Exception exception;
        private List<WriteRequest> unprocessedItems = new ArrayList<>();

        /**
         * Appends to any requests already held, and table names are lost when the per-table lists
         * are merged.
         */
        public void setUnprocessedItems(Map<String, List<WriteRequest>> unprocessedItems) {
            for (String tableName : unprocessedItems.keySet()) {
                List<WriteRequest> requests = unprocessedItems.get(tableName);
                this.unprocessedItems.addAll(requests);
            }
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        public Exception getException() {
            return exception;
        }
    }

}

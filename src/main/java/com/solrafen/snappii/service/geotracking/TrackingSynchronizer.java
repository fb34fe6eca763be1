/*
 * Uploads locally stored location records to DynamoDB tables and deletes them from the local
 * database once their batch is accepted. A process-wide instance comes from get(), and an atomic
 * flag lets only one syncLocationToDynamoTable run at a time. Records are grouped by target table
 * name and split into batches of at most 25, and sendLocationToDynamoTable turns each batch into
 * put requests. A batch that fails stays in the database for a later sync.
 */
package com.solrafen.snappii.service.geotracking;

import android.content.Context;

import com.amazonaws.AmazonClientException;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.PutRequest;
import com.amazonaws.services.dynamodbv2.model.WriteRequest;
import com.google.common.collect.Lists;
import com.solrafen.snappii.database.DynamoDbHelper;
import com.solrafen.snappii.database.orm.GeotrackingLocationHelper;
import com.solrafen.snappii.database.orm.GeotrackingLocationRecord;
import com.solrafen.snappii.network.amazon.AwsWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import timber.log.Timber;

public class TrackingSynchronizer {

    /**
     * True while a sync runs; only syncLocationToDynamoTable sets and clears it.
     */
    private final AtomicBoolean isSyncInProgress = new AtomicBoolean(false);
    private static TrackingSynchronizer TRACKING_SYNCHRONIZER;

    /**
     * Lazily creates the single instance, checking again inside the class lock so that two threads
     * racing past the first null check do not each create one.
     */
    public static TrackingSynchronizer get() {
        if (TRACKING_SYNCHRONIZER == null) {
            synchronized (TrackingSynchronizer.class) {
                if (TRACKING_SYNCHRONIZER == null) {
                    TRACKING_SYNCHRONIZER = new TrackingSynchronizer();
                }
            }
        }
        return TRACKING_SYNCHRONIZER;
    }

    private TrackingSynchronizer() {
    }

    public boolean syncLocationToDynamoTable(final Context c) {
        // If another call already holds the flag, this returns true at once without syncing, so a
        // concurrent caller sees success rather than failure.
        if (!isSyncInProgress.compareAndSet(false, true)) {
            return true;
        }
        boolean isSuccess = true;
        GeotrackingLocationHelper databaseHelper = new GeotrackingLocationHelper(c);
        try {
            // Each returned record is used only for its table name; records whose name is null are
            // skipped.
            List<GeotrackingLocationRecord> tableRecords = databaseHelper.getCollectedDynamoTableNameIn();
            for (GeotrackingLocationRecord tableRecord : tableRecords) {
                String dynamoTableName = tableRecord.getDynamoTableName();
                if (dynamoTableName != null) {
                    List<GeotrackingLocationRecord> geotrackingLocationRecords = databaseHelper.getCollectedLocationsForTable(dynamoTableName);
                    // A DynamoDB batch write takes at most 25 items per request, so 60 stored
                    // records become batches of 25, 25 and 10.
                    List<List<GeotrackingLocationRecord>> partitioned = Lists.partition(geotrackingLocationRecords, 25);
                    for (List<GeotrackingLocationRecord> part : partitioned) {
                        List<GeotrackingLocationRecord> sentLocations = sendLocationToDynamoTable(dynamoTableName, part);
                        if (sentLocations != null) {
                            // Only the records of a batch that was written are deleted; a failed
                            // batch returns null, and its rows remain for the next run.
                            databaseHelper.remove(sentLocations);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Timber.e(e, "On retreiving collected coordinates ");
            // Any exception ends the whole run and reports false; batches already sent and removed
            // before it stay removed.
            isSuccess = false;
        } finally {
            databaseHelper.close();
        }
        // The flag is cleared only after the database is closed, and from then on the next call
        // can start a new sync.
        isSyncInProgress.set(false);
        return isSuccess;
    }

    /**
     * send location to DynamoTable.
     *
     * @param dynamoTableName            target table name
     * @param geotrackingLocationRecords records to write in one batch
     * @return the written records, or null if there was nothing to write or the batch failed
     */
    private List<GeotrackingLocationRecord> sendLocationToDynamoTable(String dynamoTableName, List<GeotrackingLocationRecord> geotrackingLocationRecords)
            throws AmazonClientException {
        // Lists.partition yields no empty parts, but an empty list would give null, so the caller
        // removes nothing.
        if (geotrackingLocationRecords.isEmpty()) return null;
        List<WriteRequest> geotrackingRequests = new ArrayList<>();
        for (GeotrackingLocationRecord record : geotrackingLocationRecords) {
            Map<String, AttributeValue> item = new HashMap<>();
            item.put("sessionId", DynamoDbHelper.attributeFromObject(record.getSessionId()));
            item.put("latitude", DynamoDbHelper.attributeFromObject(record.getLatitude()));
            item.put("longitude", DynamoDbHelper.attributeFromObject(record.getLongitude()));
            item.put("time", DynamoDbHelper.attributeFromObject(record.getUtcTime()));
            item.put("accuracy", DynamoDbHelper.attributeFromObject(record.getAccuracy()));
            item.put("speed", DynamoDbHelper.attributeFromObject(record.getSpeed()));
            // Mapping entries are added after the fixed attributes, so a mapping key such as
            // "time" replaces the value set above; entries with null or empty values are left out.
            Map<String, String> dataMapping = record.getDataMapping();
            if (dataMapping != null && !dataMapping.isEmpty()) {
                for (Map.Entry<String, String> entry : dataMapping.entrySet()) {
                    String value = entry.getValue();
                    if (value != null && !value.isEmpty()) {
                        item.put(entry.getKey(), DynamoDbHelper.attributeFromObject(value));
                    }
                }
            }
            PutRequest putRequest = new PutRequest().withItem(item);
            geotrackingRequests.add(new WriteRequest(putRequest));
        }
        AwsWrapper.FailedBatch failedBatch = AwsWrapper.get().batchWriteToDynamoTable(dynamoTableName, geotrackingRequests);
        // A non-null FailedBatch means the write did not succeed; its exception is logged, and
        // null tells the caller to keep the records.
        if (failedBatch != null) {
            Exception exception = failedBatch.getException();
            Timber.e(exception, "batchWriteToDynamoTable: " + exception.getMessage());
            return null;
        }
        return geotrackingLocationRecords;
    }

}

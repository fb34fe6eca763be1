/*
 * Answers relationship questions about data sources by scanning each source's own relationship
 * list. Sources can be given as ids resolved through the application Config, or as DataSource
 * objects directly.
 */
package com.solrafen.snappii.database.relationship;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RelationshipUtils {
    /**
     * Equal ids return null before any Config lookup. Otherwise both ids are resolved and the
     * DataSource overload decides, which also returns null if either lookup yields null.
     */
    public static Relationship getCommonRelationship(int dataSourceId1, int dataSourceId2) {
        if (dataSourceId1 == dataSourceId2) {
            return null;
        }
        Config config = SnappiiApplication.getConfig();
        return getCommonRelationship(config.getDataSourceById(dataSourceId1), config.getDataSourceById(dataSourceId2));
    }

    public static Relationship getCommonRelationship(DataSource dataSource1, DataSource dataSource2) {
        if (dataSource1 == null || dataSource2 == null) {
            return null;
        }
        Relationship relationship = null;
        if (dataSource1.getId() == dataSource2.getId()) {
            return null;
        } else {
            // Only dataSource1's list is searched, and only the parent side is compared, so the
            // first relationship there whose parent is dataSource2 wins.
            for (Relationship r : dataSource1.getRelationships()) {
                int id = r.getParentDataSourceId();
                if (dataSource2.getId() == id) {
                    relationship = r;
                    break;
                }
            }
        }
        return relationship;
    }

    /**
     * Collects, for each relationship of the source, the field name on this source's side;
     * duplicates are kept.
     */
    public static List<String> getFieldsWithRelations(DataSource dataSource) {
        if (dataSource == null) {
            // The empty list returned for null is immutable, unlike the list returned otherwise.
            return Collections.emptyList();
        }
        List<String> fields = new ArrayList<>();
        for (Relationship relationship : dataSource.getRelationships()) {
            // The child side is checked first, so a relationship linking the source to itself
            // contributes its child id field; relationships naming neither side add nothing.
            if (relationship.getChildDataSourceId() == dataSource.getId()) {
                fields.add(relationship.getChildIdField());
            } else if (relationship.getParentDataSourceId() == dataSource.getId()) {
                fields.add(relationship.getParentIdField());
            }
        }
        return fields;
    }

    /**
     * Keeps, in list order, the relationships in which this source is the parent.
     */
    public static List<Relationship> getChildRelationships(DataSource dataSource) {
        if (dataSource == null) {
            return Collections.emptyList();
        }
        List<Relationship> relationships = new ArrayList<>();
        for (Relationship relationship : dataSource.getRelationships()) {
            if (relationship.getParentDataSourceId() == dataSource.getId()) {
                relationships.add(relationship);
            }
        }
        return relationships;
    }
}

/*
 * Describes a link between two data sources: the data source, id field and label field on the
 * parent side and on the child side, plus its cardinality, name and an optional junction table id.
 * ParceFromJson builds an instance from a JSON object whose "current*" keys fill the parent side
 * and whose "related*" keys fill the child side. The same state round-trips through an Android
 * Parcel. writeToParcel and readFromParcel must keep one fixed field order, and the type travels
 * as its string value and is resolved back through Type.resolveType.
 */
package com.solrafen.snappii.database.relationship;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

public class Relationship implements Parcelable {

    private String id = "";
    /**
     * Set only through setType, ParceFromJson or readFromParcel; a fresh instance holds null until
     * one of them runs.
     */
    private Type type;
    private int parentDataSourceId;
    private String parentIdField = "";
    private int childDataSourceId;
    private String childIdField = "";
    private String parentLabelField = "";
    private String childLabelField = "";
    private String name = "";

    /**
     * Left at 0 when the JSON has no junctionTableId key.
     */
    private int junctionTableId;


    /**
     * Every key except junctionTableId is read without a presence check. Gson's JsonObject.get
     * returns null for an absent key, so the chained getAsString or getAsInt throws
     * NullPointerException and no instance is returned.
     */
    public static Relationship ParceFromJson(JsonObject jsonRelationship) {
        Relationship relationship = new Relationship();
        relationship.setId(jsonRelationship.get("id").getAsString());
        // An unrecognised type string becomes ONE_TO_ONE instead of failing.
        relationship.setType(Type.resolveType(jsonRelationship.get("type").getAsString()));
        relationship.setName(jsonRelationship.get("name").getAsString());
        relationship.setParentDataSourceId(jsonRelationship.get("currentDsId").getAsInt());
        relationship.setParentIdField(jsonRelationship.get("currentIdField").getAsString());
        relationship.setParentLabelField(jsonRelationship.get("currentLabelField").getAsString());
        relationship.setChildDataSourceId(jsonRelationship.get("relatedDsId").getAsInt());
        relationship.setChildIdField(jsonRelationship.get("relatedIdField").getAsString());
        relationship.setChildLabelField(jsonRelationship.get("relatedLabelField").getAsString());
        if (jsonRelationship.get("junctionTableId") != null) {
            relationship.setJunctionTableId(jsonRelationship.get("junctionTableId").getAsInt());
        }
        return relationship;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }


    public void setParentIdField(String parentIdField) {
        this.parentIdField = parentIdField;
    }

    public String getParentIdField() {
        return parentIdField;
    }

    public void setChildIdField(String childIdField) {
        this.childIdField = childIdField;
    }

    public String getChildIdField() {
        return childIdField;
    }

    public void setParentLabelField(String parentLabelField) {
        this.parentLabelField = parentLabelField;
    }

    public String getParentLabelField() {
        return parentLabelField;
    }

    public void setChildLabelField(String childLabelField) {
        this.childLabelField = childLabelField;
    }

    public String getChildLabelField() {
        return childLabelField;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unused")
    public enum Type {
        /**
         * Each constant carries the exact string used in the JSON and in the parcel.
         */
        ONE_TO_ONE("OneToOne"), ONE_TO_MANY("OneToMany"), MANY_TO_MANY("ManyToMany");
        private String value;

        Type(String value) {
            this.value = value;
        }

        /**
         * Matches case-sensitively against each constant's value. For example, "OneToMany" gives
         * ONE_TO_MANY, while "onetomany", an unknown string or null all fall through to
         * ONE_TO_ONE.
         */
        public static Type resolveType(String value) {
            for (Type type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return ONE_TO_ONE;
        }
    }

    public int getParentDataSourceId() {
        return parentDataSourceId;
    }

    public void setParentDataSourceId(int parentDataSourceId) {
        this.parentDataSourceId = parentDataSourceId;
    }

    public int getChildDataSourceId() {
        return childDataSourceId;
    }

    public void setChildDataSourceId(int childDataSourceId) {
        this.childDataSourceId = childDataSourceId;
    }

    public int getJunctionTableId() {
        return junctionTableId;
    }

    public void setJunctionTableId(int junctionTableId) {
        this.junctionTableId = junctionTableId;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in readFromParcel; adding or moving a field in
        // one without the other shifts every later value.
        dest.writeString(this.id);
        dest.writeString(this.type.value);
        dest.writeInt(this.parentDataSourceId);
        dest.writeString(this.parentIdField);
        dest.writeInt(this.childDataSourceId);
        dest.writeString(this.childIdField);
        dest.writeString(this.parentLabelField);
        dest.writeString(this.childLabelField);
        dest.writeString(this.name);
        dest.writeInt(this.junctionTableId);
    }

    /**
     * Overwrites every field from the parcel in the order writeToParcel used; junctionTableId is
     * restored as written, including 0 when none was set.
     */
    public void readFromParcel(Parcel source) {
        this.id = source.readString();
        this.type = Type.resolveType(source.readString());
        this.parentDataSourceId = source.readInt();
        this.parentIdField = source.readString();
        this.childDataSourceId = source.readInt();
        this.childIdField = source.readString();
        this.parentLabelField = source.readString();
        this.childLabelField = source.readString();
        this.name = source.readString();
        this.junctionTableId = source.readInt();
    }

    /**
     * Reconstruction goes through the no-argument constructor and then readFromParcel, so every
     * field default is replaced.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Relationship createFromParcel(Parcel source) {
            Relationship rp = new Relationship();
            rp.readFromParcel(source);
            return rp;
        }

        @Override
        public Relationship[] newArray(int size) {
            return new Relationship[size];
        }
    };
}

/*
 * Serializable holder for a user's id, email, name and location name. Every field starts as an
 * empty string, so getters return non-null values unless a setter was given null.
 */
package com.solrafen.snappii.network.transferobjects;

import java.io.Serializable;

public class User implements Serializable {
    private String id = "";
    private String email = "";
    private String name = "";
    private String locationName = "";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }
}

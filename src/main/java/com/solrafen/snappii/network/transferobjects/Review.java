/*
 * Holds one review: date, rating and text as non-null strings by default, with rating starting at
 * "0", plus the reviewing User, which starts null.
 */
package com.solrafen.snappii.network.transferobjects;

public class Review {
    private String date = "";
    private String rating = "0";
    private String text = "";
    private User user;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}

package com.solrafen.snappii.ui.view;

import com.solrafen.snappii.network.transferobjects.Review;

import java.util.List;

public class BusinessReviews {
    private int totalReviews;
    private double averageRating;
    private List<Review> reviews;

    public int getTotalReviews() {
        return totalReviews;
    }

    public void setTotalReviews(int totalReviews) {
        this.totalReviews = totalReviews;
    }

    public double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(double averageRating) {
        this.averageRating = averageRating;
    }

    public List<Review> getReviews() {
        return reviews;
    }

    public void setReviews(List<Review> reviews) {
        this.reviews = reviews;
    }
}

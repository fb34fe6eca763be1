package com.solrafen.snappii.config.controls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A category of places a nearby button lists; its query searches the businesses of the category.
 */
public class Category {

    private String name = "";
    private String query = "";

    /**
     * Reads the answer of getNearbyCategories: categories/category elements with name and query.
     */
    public static List<Category> getCategoriesFromXml(String xml) {
        HashMap<String, String> path = new HashMap<>();
        path.put("name", "name");
        path.put("query", "query");
        List<Category> categories = new ArrayList<>();
        for (HashMap<String, String> item : XMLWrapper.parseXml(xml, "categories/category", path)) {
            Category category = new Category();
            category.name = item.get("name").trim();
            category.query = item.get("query").trim();
            categories.add(category);
        }
        return categories;
    }

    public String getName() {
        return name;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public String toString() {
        return name;
    }
}

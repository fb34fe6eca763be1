/*
 * Reads community responses from XML into CommunityResponse objects, each with an id, date, text
 * and the user who wrote it. getResponsesFromXml maps every responses/community/response element.
 * It then calls getUsers with that element's 1-based position to query its user node from the same
 * xml, so the document is parsed once more per response.
 */
package com.solrafen.snappii.network.transferobjects;

import com.solrafen.snappii.config.controls.XMLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommunityResponse {
    /**
     * Stays null until getResponsesFromXml or a caller sets it; the string fields start empty.
     */
    private User user = null;
    private String id = "";
    private String date = "";
    private String text = "";

    public CommunityResponse() {
        super();
    }

    public static List<CommunityResponse> getResponsesFromXml(String xml) {
        List<CommunityResponse> responses = new ArrayList<CommunityResponse>();
        HashMap<String, String> path = new HashMap<String, String>();
        path.put("id", "id");
        path.put("date", "date");
        path.put("text", "text");
        // Unlike questions, id is kept as a string, so no numeric parsing can fail here.
        ArrayList<HashMap<String, String>> result = XMLWrapper.parseXml(xml, "responses/community/response", path);
        int index = 0;
        for (HashMap<String, String> responsesMap : result) {
            CommunityResponse response = new CommunityResponse();
            response.setDate(responsesMap.get("date"));
            response.setId(responsesMap.get("id"));
            response.setText(responsesMap.get("text"));
            // XPath positions start at 1
            response.setUser(getUsers(++index, xml)[0]);
            responses.add(response);
        }
        return responses;
    }

    private static User[] getUsers(int index, String xml) {
        HashMap<String, String> path = new HashMap<String, String>();
        path.put("id", "id");
        path.put("email", "email");
        path.put("name", "name");
        path.put("locationName", "locationName");
        // Positions count across all responses, so index 3 selects the user of the third response.
        // A response needs a user with non-null email and name, because both are trimmed and the
        // caller reads element 0 of the array.
        ArrayList<HashMap<String, String>> result = XMLWrapper.parseXml(xml, "(responses/community/response)[" + index + "]/user", path);
        int i = 0;
        User[] users = new User[result.size()];
        for (HashMap<String, String> userMap : result) {
            User user = new User();
            user.setLocationName(userMap.get("locationName"));
            user.setId(userMap.get("id"));
            user.setEmail(userMap.get("email").trim());
            user.setName(userMap.get("name").trim());
            i++;
            users[i - 1] = user;
        }
        return users;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDate() {
        return date;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

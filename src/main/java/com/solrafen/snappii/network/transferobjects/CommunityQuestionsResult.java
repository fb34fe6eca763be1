/*
 * Turns a questions XML document into a list of CommunityQuestion objects plus a reported total.
 * fromXml drives the work: getQuestionsFromXml maps the fields of each questions/question element.
 * For every question, getUsers runs a second query against the same xml to pick up that question's
 * user. The total comes back through a one-element int array handed to XMLWrapper.parseXml along
 * with the questions/total path.
 */
package com.solrafen.snappii.network.transferobjects;

import com.solrafen.snappii.config.controls.XMLWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommunityQuestionsResult {
    private List<CommunityQuestion> communityQuestions;
    private int total = 0;

    public CommunityQuestionsResult() {
        super();
    }

    public static CommunityQuestionsResult fromXml(String xml) {
        CommunityQuestionsResult result = new CommunityQuestionsResult();
        // Out-parameter for parseXml; slot 0 is read after the call and stays 0 if nothing writes
        // to it.
        int[] total = new int[1];
        result.setQuestions(getQuestionsFromXml(xml, total));
        result.setTotal(total[0]);
        return result;
    }

    public List<CommunityQuestion> getQuestions() {
        return communityQuestions;
    }

    private void setQuestions(List<CommunityQuestion> questions) {
        this.communityQuestions = questions;
    }

    public int getTotal() {
        return total;
    }

    private void setTotal(int total) {
        this.total = total;
    }

    /**
     * The keys of path name the fields copied from each question node. id and responseTotal must
     * parse as integers, or Integer.parseInt throws and the whole parse fails.
     */
    private static List<CommunityQuestion> getQuestionsFromXml(String xml, int[] importCount) {
        List<CommunityQuestion> questions = new ArrayList<CommunityQuestion>();
        HashMap<String, String> path = new HashMap<String, String>();
        path.put("id", "id");
        path.put("date", "date");
        path.put("text", "text");
        path.put("responseTotal", "responseTotal");
        path.put("user", "user");
        ArrayList<HashMap<String, String>> result = XMLWrapper.parseXml(xml, "questions/question", path, "questions/total", importCount);
        int index = 0;
        for (HashMap<String, String> questionsMap : result) {
            CommunityQuestion question = new CommunityQuestion();
            question.setDate(questionsMap.get("date"));
            question.setId(Integer.parseInt(questionsMap.get("id")));
            question.setResponseTotal(Integer.parseInt(questionsMap.get("responseTotal")));
            question.setText(questionsMap.get("text"));
            // XPath positions start at 1
            question.setUser(getUsers(++index, xml)[0]);
            questions.add(question);
        }
        return questions;
    }

    /**
     * The parentheses make the position count over all questions in the document, so index 2
     * builds (questions/question)[2]/user. Each question needs a user with non-null email and
     * name, since both are trimmed and the caller reads element 0.
     */
    private static User[] getUsers(int index, String xml) {
        HashMap<String, String> path = new HashMap<String, String>();
        path.put("id", "id");
        path.put("email", "email");
        path.put("name", "name");
        path.put("locationName", "locationName");
        ArrayList<HashMap<String, String>> result = XMLWrapper.parseXml(xml, "(questions/question)[" + index + "]/user", path);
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
}

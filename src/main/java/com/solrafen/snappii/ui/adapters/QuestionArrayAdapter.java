/*
 * Shows community questions in two-line rows: the question text, then the asker's name, the date
 * and the number of answers. setQuestions replaces the whole list with a single refresh, while
 * addQuestions appends a further batch.
 */
package com.solrafen.snappii.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrafen.snappii.network.transferobjects.CommunityQuestion;
import com.solrafen.snappii.utils.Utils;

import java.util.List;

/**
 * The questions of the community: the question, who asked it and when, and how many answers it has.
 */
public class QuestionArrayAdapter extends ArrayAdapter<CommunityQuestion> {

    public QuestionArrayAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2);
    }

    public void setQuestions(List<CommunityQuestion> questions) {
        // Turned off so that clear and addAll don't each refresh the list; notifyDataSetChanged
        // then refreshes once and turns automatic notification back on.
        setNotifyOnChange(false);
        clear();
        addAll(questions);
        notifyDataSetChanged();
    }

    public void addQuestions(List<CommunityQuestion> questions) {
        // Automatic notification is on again after setQuestions, so this refreshes the list by
        // itself.
        addAll(questions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        TextView title = (TextView) row.findViewById(android.R.id.text1);
        TextView detail = (TextView) row.findViewById(android.R.id.text2);
        CommunityQuestion question = getItem(position);
        title.setText(question.getText());
        // A question with no user gets an empty name, so its line starts with ", ".
        String user = question.getUser() != null ? question.getUser().getName() : "";
        // Example with the default label: a question with 3 responses shows the name, a comma, the
        // date, then "· 3 answers".
        detail.setText(user + ", " + question.getDate() + " · " + question.getResponseTotal() + " "
                + Utils.getLocalString("responsesLabel", "answers"));
        ThemedRows.style(row, position, title, detail);
        return row;
    }
}

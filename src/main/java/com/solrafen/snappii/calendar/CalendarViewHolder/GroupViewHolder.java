/*
 * Holds the title view of a group header row and shows its text upper-cased through a
 * transformation, while the text stored in the view stays as it was set.
 */
package com.solrafen.snappii.calendar.CalendarViewHolder;

import android.support.v7.text.AllCapsTransformationMethod;
import android.view.View;
import android.widget.TextView;

import com.solrafen.snappii.calendar.R;

public class GroupViewHolder extends RowViewHolder {
    final TextView textView;
    public GroupViewHolder(View itemView) {
        super(itemView);
        textView = (TextView) itemView.findViewById(R.id.text_view_title);
        textView.setTransformationMethod(new AllCapsTransformationMethod(textView.getContext()));
    }

    public TextView getTextView() {
        return textView;
    }

}

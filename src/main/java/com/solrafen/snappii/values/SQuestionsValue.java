/*
 * Holds a list of community questions for a control. clone hands the same list instance to the
 * copy, so a change to the list shows through both values.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.network.transferobjects.CommunityQuestion;

import java.util.List;

public class SQuestionsValue extends SValue {

	private static final long serialVersionUID = -2533786947631127485L;

	private List<CommunityQuestion> data;

	protected final void copyTo(SQuestionsValue dst) {
		super.copyTo(dst);
		dst.data = data;
	}

	public List<CommunityQuestion> getData() {
		return data;
	}

	public void setData(List<CommunityQuestion> data) {
		this.data = data;
	}

	@Override
	public SQuestionsValue clone(String controlId) {
		SQuestionsValue dst = new SQuestionsValue();
		copyTo(dst);
		dst.setControlId(controlId);
		return dst;
	}

}

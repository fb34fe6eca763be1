/*
 * Holds the list of community responses together with a question id. Cloning copies the id and
 * shares the response list by reference, so both values see the same list.
 */
package com.solrafen.snappii.values;

import com.solrafen.snappii.network.transferobjects.CommunityResponse;

import java.util.List;

public class SResponseValue extends SValue {

	private static final long serialVersionUID = -2288708016629251848L;

	private List<CommunityResponse> data;
	/**
	 * Defaults to 0 until set.
	 */
	private int questionId;

	protected final void copyTo(SResponseValue dst) {
		super.copyTo(dst);
		dst.data = data;
		dst.questionId = questionId;
	}

	public List<CommunityResponse> getData() {
		return data;
	}

	public void setData(List<CommunityResponse> data) {
		this.data = data;
	}

	public int getQuestionId() {
		return questionId;
	}

	public void setQuestionId(int questionId) {
		this.questionId = questionId;
	}

	@Override
	public SResponseValue clone(String controlId) {
		SResponseValue dst = new SResponseValue();
		copyTo(dst);
		dst.setControlId(controlId);
		return dst;
	}

}

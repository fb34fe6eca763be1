package com.solrafen.snappii.submit.tasks;

import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.values.SFormValue;

import java.io.IOException;

/**
 * It is a base class for prepare task. Such tasks are used to perform required operations with
 * form value controls.
 */
public abstract class FormPrepareTask extends SubmitTask {
    private final Integer appDbId;
    private final int userId;

    public FormPrepareTask(SFormValue formValue, Integer dbId, int userId) {
        super(formValue);
        this.appDbId = dbId;
        this.userId = userId;
    }

    /**
     * Upload an file to the server if it has locale file at storage and return url to uploaded file.
     */
    protected String uploadIfNeeded(String url, String controlId, ContentType contentType) throws IOException {
        return getRequestor().uploadFileIfNeeded(url, controlId, contentType, null, appDbId, userId);
    }
}

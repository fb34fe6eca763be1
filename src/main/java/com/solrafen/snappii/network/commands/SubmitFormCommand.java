/*
 * Builds the request for the "submitForm" API command, whose reply is parsed as a
 * SubmitFormResponse. Callers fill a Builder through its chained setters and then call build.
 * build takes the command from the base builder's build and sets the endpoint on it. It then
 * checks the required fields and copies the builder's fields into the command's parameter map.
 * That map is the command's only state, and getParams returns the same map, so build fills it in
 * place. Setters called after build do not reach the command already built.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.database.orm.FormSubmitTaskRecord;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.network.responses.SubmitFormResponse;

import java.util.HashMap;
import java.util.Map;

public class SubmitFormCommand extends BaseApiRequest<SubmitFormResponse> {

    /**
     * Filled by Builder.build through getParams. getParams returns this same map, so every put
     * there lands directly in the request.
     */
    private Map<String, Object> params = new HashMap<>();

    @Override
    public Class<SubmitFormResponse> getResponseType() {
        return SubmitFormResponse.class;
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    @Override
    public String getCommand() {
        return "submitForm";
    }

    /**
     * Private, so instances are created only inside this class, which Builder.createNewCommand
     * does.
     */
    private SubmitFormCommand() {
    }

    public static class Builder extends CommandBuilder<SubmitFormCommand> {
        private Integer appDbId;
        private String appId;
        private String formId;
        /**
         * Sent as -1 when setUserId is never called, because build puts userId unconditionally.
         */
        private int userId = -1;
        private FormSubmitTaskRecord.UserChosenReportType userReportType;
        private String data;
        private boolean isSubscriber;
        /**
         * Defaults to 0 and is always sent. isProduction below adds a parameter only when true.
         */
        private long appVersion;
        private boolean isProduction;
        private String appState;
        private String apiEndpoint;

        public Builder(String apiEndpoint) {
            this.apiEndpoint = apiEndpoint;
        }

        public Builder setAppDbId(Integer appDbId) {
            this.appDbId = appDbId;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setFormId(String formId) {
            this.formId = formId;
            return this;
        }

        public Builder setUserReportType(FormSubmitTaskRecord.UserChosenReportType userReportType) {
            this.userReportType = userReportType;
            return this;
        }

        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public Builder setSubscriber(boolean subscriber) {
            isSubscriber = subscriber;
            return this;
        }

        public Builder setAppVersion(long appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder setAppState(String appState) {
            this.appState = appState;
            return this;
        }

        public Builder setProduction(boolean production) {
            isProduction = production;
            return this;
        }

        /**
         * Hands the base builder the app state set through setAppState. It stays null until that
         * setter runs, and build passes it to checkNotNull.
         */
        @Override
        protected String getAppState() {
            return appState;
        }

        @Override
        protected SubmitFormCommand createNewCommand() {
            return new SubmitFormCommand();
        }

        @Override
        public SubmitFormCommand build() {
            // The base builder supplies the command instance. The endpoint is set afterwards
            // because this builder, not the base, holds it.
            SubmitFormCommand command = super.build();
            command.setApiEndpoint(apiEndpoint);
            checkNotNull("appState", appState);
            Map<String, Object> params = command.getParams();

            // These nullable fields go through addNotNullParam. userId, isSubscriber and
            // appVersion are primitives and are put directly.
            addNotNullParam("appDbId", appDbId, params);
            addNotNullParam("appId", appId, params);
            addNotNullParam("formId", formId, params);
            params.put("userId", userId);
            params.put("codeVersion", NewSnappiiRequestor.CODE_VERSION);

            // checkNotNull runs before ordinal() because calling ordinal on a null enum reference
            // would throw NullPointerException.
            checkNotNull("userReportType", userReportType);
            // The report type is sent as its enum position, so the first constant sends 0.
            // Reordering the constants of UserChosenReportType changes what the server receives.
            params.put("userReportType", userReportType.ordinal());
            addNotNullParam("data", data, params);

            params.put("isSubscriber", isSubscriber);
            params.put("appVersion", appVersion);
            // The production key is added only when true, so a non-production request carries no
            // production entry at all.
            if (isProduction) {
                params.put("production", true);
            }

            return command;
        }
    }
}

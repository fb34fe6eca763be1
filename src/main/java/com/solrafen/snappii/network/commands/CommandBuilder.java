/*
 * Template for building a request: build() asks the subclass for a fresh command, then fills its
 * parameter map with the fields every call carries, such as command name, platform, format, code
 * version and flags. Subclass builders call super.build() first and then add their own parameters
 * to the same map.
 */
package com.solrafen.snappii.network.commands;

import com.solrafen.snappii.network.NewSnappiiRequestor;

import java.util.Map;

public abstract class CommandBuilder<C extends ApiRequest> {

    private String responseFormat = null;

    protected abstract C createNewCommand(); //instantiate command

    protected abstract String getAppState(); // put as a message parameter when not null

    public C build(){
        C result = createNewCommand();
        Map<String, Object> params = result.getParams();
        params.put("cmd", result.getCommand());
        if (getAppState() != null) {
            params.put("appState", getAppState());
        }
        params.put("platform", 2);
        // Any non-null responseFormat selects xml, whatever its value; null gives json.
        params.put("format", responseFormat == null ? "json" : "xml");
        params.put("codeVersion", NewSnappiiRequestor.CODE_VERSION);
        params.put("encodeResponse", "false");
        // This is read after createNewCommand, so a builder that calls setCompressed(true) there
        // gets useCompression added.
        if (result.isCompressed()) {
            params.put("useCompression", "true");
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    protected void addNotNullParam(String name, Object value, Map<String, Object> map) {
        checkNotNull(name, value);
        map.put(name, value);
    }

    protected <T> T checkNotNull(String name, T value) {
        if (value == null) {
            throw new NullPointerException(String.format("Parameter %s is null", name));
        }
        return value;
    }

    protected void checkArgument(boolean condition, String name) {
        if (!condition) {
            throw new IllegalStateException(String.format("Parameter %s is incorrect", name));
        }
    }

}

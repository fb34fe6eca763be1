/*
 * Works out one request-processor URL per process and caches it in a synchronized singleton. The
 * first getProcessorUrl call reads the bundled config from assets and takes its
 * requestProcessorUrl field when present and non-empty; otherwise it keeps the built-in default.
 * Later calls return the cached value.
 */
package com.solrafen.snappii.application;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.configloader.AssetsConfigProvider;

import timber.log.Timber;

/**
 * Processor url used while no app is loaded: the one of the bundled app definition.
 */
public class DefaultProcessorUrlProvider implements ProcessorUrlProvider {
    private static final String DEFAULT_URL = "https://processor.snappii.com/RequestProcessor.ashx";
    private static DefaultProcessorUrlProvider instance;

    private String url;

    public static synchronized DefaultProcessorUrlProvider getInstance() {
        if (instance == null) {
            instance = new DefaultProcessorUrlProvider();
        }
        return instance;
    }

    @Override
    public synchronized String getProcessorUrl() {
        if (url == null) {
            url = DEFAULT_URL;
            try {
                String config = new AssetsConfigProvider(SnappiiApplication.getContext()).getConfig();
                JsonElement processorUrl = new JsonParser().parse(config).getAsJsonObject().get("requestProcessorUrl");
                if (processorUrl != null && !processorUrl.getAsString().isEmpty()) {
                    url = processorUrl.getAsString();
                }
            } catch (Exception e) {
                Timber.e(e, "Can't read the processor url of the bundled config");
            }
        }
        return url;
    }
}

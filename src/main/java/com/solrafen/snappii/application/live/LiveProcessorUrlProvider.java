/*
 * Picks the request processor URL: the default provider's value when no config is loaded, and
 * otherwise the config's own URL.
 */
package com.solrafen.snappii.application.live;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.application.DefaultProcessorUrlProvider;
import com.solrafen.snappii.application.ProcessorUrlProvider;
import com.solrafen.snappii.config.Config;

import org.apache.commons.lang3.StringUtils;

class LiveProcessorUrlProvider implements ProcessorUrlProvider {
    @Override
    public String getProcessorUrl() {
        String url = DefaultProcessorUrlProvider.getInstance().getProcessorUrl();
        Config config = SnappiiApplication.getConfig();
        if (config != null) {
            String processorUrl = config.getRequestProcessorUrl();
            // Once a config exists, an empty URL in it is treated as an error rather than a reason
            // to fall back to the default.
            if (StringUtils.isEmpty(processorUrl)) {
                throw new IllegalStateException("Empty processor url from config");
            }
            url = processorUrl;
        }
        return url;
    }
}

/*
 * Contract for supplying the request-processor URL that server requests use.
 */
package com.solrafen.snappii.application;

public interface ProcessorUrlProvider {
    String getProcessorUrl();
}

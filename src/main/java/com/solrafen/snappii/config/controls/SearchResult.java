package com.solrafen.snappii.config.controls;

/**
 * A result of a search button's search (the button keeps none yet).
 */
public class SearchResult {
}

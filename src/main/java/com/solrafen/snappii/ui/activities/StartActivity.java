package com.solrafen.snappii.ui.activities;

/**
 * The app's launcher: the splash screen that loads the bundled app.
 */
public class StartActivity extends BaseSplashScreen {
}

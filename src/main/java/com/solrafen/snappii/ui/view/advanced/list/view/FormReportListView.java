/*
 * List view that can also show a report file, given its content type.
 */
package com.solrafen.snappii.ui.view.advanced.list.view;

import java.io.File;

public interface FormReportListView extends AdvancedControlView {

    void showReport(File reportFile, String contentType);
}

package com.solrafen.snappii.ui.view.PDFForms;

/**
 * Work to do on a page once its view is created.
 */
interface PdfPageTask {

    void run(PdfPageView pdfPageView);
}

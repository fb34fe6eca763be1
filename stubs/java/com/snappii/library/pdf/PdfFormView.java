// Stand-in for the maker's PdfFormView (PDF form renderer): reads the PDF's page count and page size (PdfPages)
// and shows the page as a blank sheet (the PDF's content is not drawn), with the form's
// overlays laid on it; the overlays hold the fields' values, which can be filled and read back, and hand what the
// user enters on them to their binders.
package com.snappii.library.pdf;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.snappii.library.pdf.overlay.PdfOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PdfFormView extends FrameLayout {
    private final PdfPageView pdfView;
    private final List<PdfOverlayBinder<?>> binders = new ArrayList<>();

    public PdfFormView(Context context) {
        super(context);
        pdfView = new PdfPageView(context);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(pdfView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public PdfPageView getPdfView() {
        return pdfView;
    }

    public void redraw() {
        pdfView.invalidate();
    }

    @SuppressWarnings("unchecked")
    public void addOverlay(PdfOverlay<?> overlay, PdfOverlayBinder<?> binder) {
        // each binder is made for its overlay's value type
        ((PdfOverlay<Object>) overlay).setBinder((PdfOverlayBinder<Object>) binder);
        pdfView.addOverlay(overlay);
        binders.add(binder);
    }

    // page counts from 0; a page the PDF does not have is an error
    public void loadPage(InputStream stream, int page) throws IOException {
        File file = File.createTempFile("pdf-form", ".pdf", getContext().getCacheDir());
        try {
            try (InputStream in = stream; OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            int[] size = PdfPages.pageSize(file, page);
            pdfView.setPage(size[0], size[1]);
        } finally {
            file.delete();
        }
        for (PdfOverlayBinder<?> binder : binders) {
            binder.syncOverlay();
        }
    }
}

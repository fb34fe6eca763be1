// Part of the PdfFormView stand-in: the page count and a page's size (PDF points), read with Android's PdfRenderer;
// where PdfRenderer can't run (a JVM host such as Robolectric), read from the file's uncompressed page objects
// (a PDF whose page objects all sit in compressed object streams then reads as having no pages).
package com.snappii.library.pdf;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PdfPages {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");
    private static final int[] LETTER = {612, 792};

    private PdfPages() {
    }

    // {width, height} of the page (counting from 0); IOException when the PDF has no such page
    static int[] pageSize(File file, int page) throws IOException {
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = new PdfRenderer(descriptor)) {
            checkPage(page, renderer.getPageCount());
            try (PdfRenderer.Page pdfPage = renderer.openPage(page)) {
                return new int[]{pdfPage.getWidth(), pdfPage.getHeight()};
            }
        } catch (LinkageError | RuntimeException e) {
            return pageSizeFromText(read(file), page);
        }
    }

    private static String read(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        }
        return new String(bytes.toByteArray(), "ISO-8859-1");
    }

    private static int[] pageSizeFromText(String pdf, int page) throws IOException {
        if (!pdf.startsWith("%PDF")) {
            throw new IOException("Not a PDF file");
        }
        Matcher pages = PAGE.matcher(pdf);
        int count = 0;
        int pageAt = -1;
        while (pages.find()) {
            if (count++ == page) {
                pageAt = pages.start();
            }
        }
        checkPage(page, count);
        int objectStart = Math.max(0, pdf.lastIndexOf(" obj", pageAt));
        int objectEnd = pdf.indexOf("endobj", pageAt);
        Matcher box = MEDIA_BOX.matcher(pdf).region(objectStart, objectEnd < 0 ? pdf.length() : objectEnd);
        if (!box.find()) {
            box = MEDIA_BOX.matcher(pdf);
            if (!box.find()) {
                return LETTER;
            }
        }
        return new int[]{
                Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1))),
                Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)))};
    }

    private static void checkPage(int page, int count) throws IOException {
        if (page < 0 || page >= count) {
            throw new IOException("The PDF has " + count + " page(s), no page " + page);
        }
    }
}

package com.solrafen.snappii.server;

import com.google.gson.JsonElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The documents of the server stand-in: the PDF reports it makes, the XML form of its answers and the
 * .xlsx sheets the app uploads to data sources.
 */
final class Documents {
    private static final int LINES_PER_PAGE = 50;

    private Documents() {
    }

    /** A plain PDF (A4, Helvetica) holding the title and the lines, 50 lines a page. */
    static byte[] pdf(String title, List<String> lines) {
        List<String> all = new ArrayList<>();
        all.add(title);
        all.add("");
        all.addAll(lines);
        int pages = (all.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE;
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add(null);
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>");
        for (int page = 0; page < pages; page++) {
            StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 50 806 Td\n");
            for (String line : all.subList(page * LINES_PER_PAGE, Math.min(all.size(), (page + 1) * LINES_PER_PAGE))) {
                text.append('(').append(escapePdf(line)).append(") '\n");
            }
            text.append("ET");
            int pageObject = objects.size() + 1;
            kids.append(pageObject).append(" 0 R ");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >>"
                    + " /Contents " + (pageObject + 1) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");

        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String escapePdf(String line) {
        StringBuilder sb = new StringBuilder();
        for (char c : (line.length() > 90 ? line.substring(0, 90) : line).toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                sb.append('\\').append(c);
            } else {
                sb.append(c >= 32 && c < 256 ? c : '?');
            }
        }
        return sb.toString();
    }

    /** "path: value" lines of every leaf of a JSON tree, for the reports. */
    static void flatten(String path, JsonElement element, List<String> lines) {
        if (element == null || element.isJsonNull()) {
            lines.add(path + ":");
        } else if (element.isJsonPrimitive()) {
            lines.add((path.isEmpty() ? "" : path + ": ") + element.getAsString());
        } else if (element.isJsonArray()) {
            int i = 0;
            for (JsonElement item : element.getAsJsonArray()) {
                flatten(path + "[" + i++ + "]", item, lines);
            }
        } else {
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                flatten(path.isEmpty() ? e.getKey() : path + "." + e.getKey(), e.getValue(), lines);
            }
        }
    }

    /** An answer in XML: each key an element, each array item an element of the array's key. */
    static String xml(JsonElement answer) {
        StringBuilder sb = new StringBuilder();
        if (answer.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : answer.getAsJsonObject().entrySet()) {
                xml(sb, e.getKey(), e.getValue());
            }
        } else {
            sb.append("<items>");
            xml(sb, "item", answer);
            sb.append("</items>");
        }
        return sb.toString();
    }

    private static void xml(StringBuilder sb, String name, JsonElement element) {
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                xml(sb, name, item);
            }
            return;
        }
        sb.append('<').append(name).append('>');
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                xml(sb, e.getKey(), e.getValue());
            }
        } else if (element.isJsonPrimitive()) {
            sb.append(element.getAsString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                    .replace("\"", "&quot;"));
        }
        sb.append("</").append(name).append('>');
    }

    /** Rows of the first sheet of an .xlsx file, keyed by the texts of its first row. */
    static List<Map<String, String>> xlsx(byte[] file) throws Exception {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                entries.put(entry.getName(), read(zip));
            }
        }
        List<String> shared = new ArrayList<>();
        if (entries.containsKey("xl/sharedStrings.xml")) {
            NodeList items = parse(entries.get("xl/sharedStrings.xml")).getElementsByTagName("si");
            for (int i = 0; i < items.getLength(); i++) {
                shared.add(items.item(i).getTextContent());
            }
        }
        byte[] sheet = entries.get("xl/worksheets/sheet1.xml");
        if (sheet == null) {
            throw new IOException("No first sheet");
        }
        List<Map<Integer, String>> cells = new ArrayList<>();
        NodeList rows = parse(sheet).getElementsByTagName("row");
        for (int i = 0; i < rows.getLength(); i++) {
            Map<Integer, String> row = new TreeMap<>();
            NodeList cs = ((Element) rows.item(i)).getElementsByTagName("c");
            for (int j = 0; j < cs.getLength(); j++) {
                Element c = (Element) cs.item(j);
                int column = 0;
                for (char ch : c.getAttribute("r").replaceAll("\\d", "").toCharArray()) {
                    column = column * 26 + (ch - 'A' + 1);
                }
                NodeList v = c.getElementsByTagName("v");
                String text = "inlineStr".equals(c.getAttribute("t")) ? c.getTextContent()
                        : v.getLength() == 0 ? "" : v.item(0).getTextContent();
                row.put(column, "s".equals(c.getAttribute("t")) ? shared.get(Integer.parseInt(text.trim())) : text);
            }
            cells.add(row);
        }
        List<Map<String, String>> result = new ArrayList<>();
        for (int i = 1; i < cells.size(); i++) {
            Map<String, String> row = new LinkedHashMap<>();
            for (Map.Entry<Integer, String> header : cells.get(0).entrySet()) {
                String value = cells.get(i).get(header.getKey());
                row.put(header.getValue().trim(), value == null ? "" : value);
            }
            result.add(row);
        }
        return result;
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}

package com.solrafen.snappii.config.controls;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import timber.log.Timber;

/**
 * Reads lists of records out of an XML answer with XPath.
 */
public class XMLWrapper {

    /**
     * @param xml       the document
     * @param nodesPath XPath of the record nodes
     * @param path      key of the result map to the XPath (relative to a record node) of its value
     * @return one map a record
     */
    public static ArrayList<HashMap<String, String>> parseXml(String xml, String nodesPath, HashMap<String, String> path) {
        return parseXml(xml, nodesPath, path, null, null);
    }

    /**
     * @param totalPath XPath of the number put in count[0]
     */
    public static ArrayList<HashMap<String, String>> parseXml(String xml, String nodesPath, HashMap<String, String> path,
                                                              String totalPath, int[] count) {
        ArrayList<HashMap<String, String>> result = new ArrayList<>();
        try {
            XPath xPath = XPathFactory.newInstance().newXPath();
            Node document = (Node) xPath.evaluate("/", new InputSource(new StringReader(xml)), XPathConstants.NODE);
            NodeList nodes = (NodeList) xPath.evaluate(nodesPath, document, XPathConstants.NODESET);
            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);
                HashMap<String, String> record = new HashMap<>();
                for (Map.Entry<String, String> entry : path.entrySet()) {
                    record.put(entry.getKey(), xPath.evaluate(entry.getValue(), node));
                }
                result.add(record);
            }
            if (totalPath != null && count != null && count.length > 0) {
                String total = xPath.evaluate(totalPath, document).trim();
                count[0] = total.isEmpty() ? result.size() : Integer.parseInt(total);
            }
        } catch (Exception e) {
            Timber.e(e, "Can't parse xml");
        }
        return result;
    }
}

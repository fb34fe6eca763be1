/*
 * Builds a list of Business objects, each with its phones, emails and addresses, from a SAX parse
 * of a businesses XML document, and reads the document's total count. startElement pushes each
 * element name onto a slash-joined path and creates the object that element opens. characters
 * collects the text and stores it on the open object, chosen by the parent path and the element
 * name. endElement pops the path and attaches each finished object to its business. After parsing,
 * getBizList and getTotal return the results.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringEscapeUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BusinessXMLParser extends DefaultHandler {

    private String curElement = "";
    /**
     * Path of the open elements, such as "/businesses/business/phones/phone"; characters and
     * endElement match against it.
     */
    private StringBuilder curPath = new StringBuilder();
    private ArrayList<Business> bizList = new ArrayList<Business>();
    private Business curBiz = null;
    private Phone curPhone = null;
    private Email curEmail = null;
    private Address curAddress = null;
    /**
     * True while successive characters calls belong to one text run; each start and end tag resets
     * it, so val restarts for the next element.
     */
    private boolean isProcessingCharacters = false;
    private String val;
    private int total = 0;

    public void startElement(String namespaceURI, String localName,
        String qName, Attributes atts) throws SAXException {
        curElement = localName;
        isProcessingCharacters = false;

        curPath.append("/" + curElement);

        // Only a business element starts an object; every other element is ignored until a
        // business is open.
        if (curElement.equals("business")) {
            curBiz = new Business();
        } else if (curBiz != null) {

            if (curElement.equals("phones")) {
                // Each list is created once per business, so a repeated container element adds to
                // the same list rather than replacing it.
                if (curBiz.getPhones() == null) {
                    ArrayList<Phone> list = new ArrayList<Phone>();
                    curBiz.setPhones(list);
                }
            } else if (curElement.equals("emails")) {
                if (curBiz.getEmails() == null) {
                    ArrayList<Email> list = new ArrayList<Email>();
                    curBiz.setEmails(list);
                }
            } else if (curElement.equals("addresses")) {
                if (curBiz.getAddresses() == null) {
                    ArrayList<Address> list = new ArrayList<Address>();
                    curBiz.setAddresses(list);
                }
            } else if (curElement.equals("phone")) {
                curPhone = new Phone();
            } else if (curElement.equals("email")
                && "/businesses/business/emails/email".equals(curPath.toString())) {
                curEmail = new Email();
            } else if (curElement.equals("address")) {
                curAddress = new Address();
            }
        }
    }

    /**
     * SAX may split one text node across several calls. val joins the chunks, and each call sets
     * the field again, so the last call leaves the full text.
     */
    public void characters(char ch[], int start, int length) throws SAXException {

        if (!isProcessingCharacters) {
            val = new String(ch, start, length);
        } else {
            val = val + new String(ch, start, length);
        }
        isProcessingCharacters = true;

        if (curPath.toString().equals("/businesses/total") && curElement.equals("total")) {
            // Parses the text gathered so far; text that is not an integer throws
            // NumberFormatException.
            total = Integer.parseInt(val.trim());
        }
        if (curBiz != null) {
            // Parent of the current element; for example ".../phones/phone/number" gives
            // ".../phones/phone", which sends the text to curPhone.
            String path = curPath.substring(0, curPath.lastIndexOf("/"));
            if (path.equals("/businesses/business")) {
                if (curElement.equals("id")) {
                    curBiz.setId(val);
                } else if (curElement.equals("appId")) {
                    curBiz.setAppId(val);
                } else if (curElement.equals("name")) {
                    // Runs the text through Utils.removeTags, then unescapes HTML entities, so
                    // "&amp;" becomes "&".
                    curBiz.setName(StringEscapeUtils.unescapeHtml4(Utils.removeTags(val)));
                } else if (curElement.equals("url")) {
                    curBiz.setUrl(val);
                } else if (curElement.equals("logo")) {
                    curBiz.setLogo(val);
                } else if (curElement.equals("description")) {
                    curBiz.setDescription(StringEscapeUtils.unescapeHtml4(Utils.removeTags(val)));
                }
            } else if (path.equals("/businesses/business/phones/phone")) {
                if (curElement.equals("id")) {
                    curPhone.setId(val);
                } else if (curElement.equals("businessId")) {
                    curPhone.setBusinessId(val);
                } else if (curElement.equals("number")) {
                    curPhone.setNumber(val.trim());
                } else if (curElement.equals("type")) {
                    curPhone.setType(val);
                }
            } else if (path.equals("/businesses/business/emails/email")) {
                if (curElement.equals("id")) {
                    curEmail.setId(val);
                } else if (curElement.equals("businessId")) {
                    curEmail.setBusinessId(val);
                } else if (curElement.equals("email")) {
                    curEmail.setEmail(val.trim());
                }
            } else if (path.equals("/businesses/business/addresses/address")) {
                if (curElement.equals("id")) {
                    curAddress.setId(val);
                } else if (curElement.equals("businessId")) {
                    curAddress.setBusinessId(val);
                } else if (curElement.equals("city")) {
                    curAddress.setCity(val);
                } else if (curElement.equals("country")) {
                    curAddress.setCountry(val);
                } else if (curElement.equals("postalCode")) {
                    curAddress.setPostalCode(val);
                } else if (curElement.equals("region")) {
                    curAddress.setRegion(val);
                } else if (curElement.equals("street")) {
                    curAddress.setStreet(val);
                } else if (curElement.equals("latitude")) {
                    // Double.valueOf throws NumberFormatException on text that is not a number,
                    // including a partial chunk of a split value.
                    curAddress.setLatitude(Double.valueOf(val));
                } else if (curElement.equals("longitude")) {
                    curAddress.setLongitude(Double.valueOf(val));
                } else if (curElement.equals("distance")) {
                    curAddress.setDistance(val);
                }
            }
        }
    }

    public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException {
        isProcessingCharacters = false;
        // The closing name is the last segment, so its last index minus one is that segment's
        // slash; "/businesses/business/emails/email/email" becomes
        // "/businesses/business/emails/email".
        curPath.delete(curPath.lastIndexOf(localName) - 1, curPath.length());

        if (curBiz != null) {
            // Clearing curBiz after storing it means elements outside a business are skipped.
            if (localName.equals("business")) {
                bizList.add(curBiz);
                curBiz = null;
            } else if (localName.equals("phone")) {
                curBiz.getPhones().add(curPhone);
                curPhone = null;
            } else if (localName.equals("email")) {
                // The path has already been popped, so ".../emails" here means an email entry
                // closed, not the inner email field.
                if ("/businesses/business/emails".equals(curPath.toString())) {
                    curBiz.getEmails().add(curEmail);
                    curEmail = null;
                }
            } else if (localName.equals("address")) {
                curBiz.getAddresses().add(curAddress);
                curAddress = null;
            }
        }
    }

    /**
     * Returns the internal list itself, with businesses in document order.
     */
    public ArrayList<Business> getBizList() {
        return bizList;
    }

    /**
     * Stays zero if the document has no /businesses/total element.
     */
    public int getTotal() {
        return total;
    }

}

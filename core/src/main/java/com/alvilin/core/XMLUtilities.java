/*
 * JDOM serialization helpers, plus a builder that makes an element with text in one call.
 */
package com.alvilin.core;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public final class XMLUtilities {
    private XMLUtilities() {
    }

    public static String getXMLAsString(Document document, boolean prettyPrint, boolean omitEncoding, boolean omitDeclaration) {
        // The Format factories return new objects, so the setters below change only this call's
        // format.
        Format format = prettyPrint ? Format.getPrettyFormat() : Format.getRawFormat();
        format.setOmitEncoding(omitEncoding);
        format.setOmitDeclaration(omitDeclaration);
        return new XMLOutputter(format).outputString(document);
    }

    public static String getXMLAsString(Element element) {
        // Always pretty-printed. An element written on its own carries no XML declaration.
        return new XMLOutputter(Format.getPrettyFormat()).outputString(element);
    }

    public static Element createElementWithText(String name, String text) {
        return new Element(name).setText(text);
    }
}

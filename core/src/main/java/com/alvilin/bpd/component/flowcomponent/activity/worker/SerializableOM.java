/*
 * Copies an Axiom element so it can pass through Java serialization. The constructor and
 * readObject both fill the object through copy(). writeObject stores only the element's XML text,
 * and readObject parses that text back.
 */
package com.alvilin.bpd.component.flowcomponent.activity.worker;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Iterator;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.om.impl.llom.OMElementImpl;

/**
 * A copy of a header (its name, attributes and child elements) that can be serialized: it is written as its
 * XML text and read back by parsing that.
 */
public class SerializableOM extends OMElementImpl implements Serializable {
    private static final long serialVersionUID = 1L;

    public SerializableOM(OMElement header) {
        copy(header);
    }

    private void copy(OMElement from) {
        initName(from.getLocalName(), from.getNamespace(), true);
        for (Iterator<?> it = from.getAllAttributes(); it.hasNext();) {
            OMAttribute attribute = (OMAttribute) it.next();
            addAttribute(attribute.getLocalName(), attribute.getAttributeValue(), attribute.getNamespace());
        }
        // Only attributes and child elements come across; text nodes directly under the source
        // element are not copied.
        for (Iterator<?> it = from.getChildElements(); it.hasNext();) {
            // Each child is cloned, so the source element keeps its own tree.
            addChild(((OMElement) it.next()).cloneOMElement());
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // readObject expects exactly the one String that writeObject wrote and copies the parsed
        // root element into this object.
        copy(OMXMLBuilderFactory.createOMBuilder(new StringReader((String) in.readObject())).getDocumentElement());
    }
}

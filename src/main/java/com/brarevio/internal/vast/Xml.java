/*
 * Gathers the DOM and XPath helpers the VAST parsers use. A single XPath instance is built lazily
 * with secure processing requested, then shared by every evaluation, and evaluation errors are
 * logged and turned into null. Attribute and child readers return defaults for absent data. The
 * iterator wraps a possibly null NodeList so it works both as an Iterator and in a for-each loop,
 * treating null as empty.
 */
package com.brarevio.internal.vast;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFactoryConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class Xml
{
    private final static String  TAG   = "Xml";
    private static XPath _xpath;

    public interface NodeIterator extends Iterator<Node>, Iterable<Node> { };

    @NonNull
    public static XPath xpath()
    {
        if (_xpath == null) {
            XPathFactory factory = XPathFactory.newInstance();
            try {
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            }
            catch (XPathFactoryConfigurationException e) {
                // If the factory rejects secure processing, the failure is logged and the XPath is
                // still created without it.
                Log.wtf(TAG, e);
            }
            _xpath = factory.newXPath();
        }
        return _xpath;
    }

    @Nullable
    static Object xpath(String expression, Object item, QName expectedResultType)
    {
        try {
            // Any evaluation error, such as a bad expression or a result that cannot convert to
            // the requested type, returns null, so callers must handle null before or after
            // casting.
            return xpath().evaluate(expression, item, expectedResultType);
        }
        catch (Exception e) {
            Log.w(TAG, "Unable to evaluate xpath (" + expression + ")", e);
        }
        return null;
    }

    static String getAttribute(Node node, String attrName, String defaultValue)
    {
        // getAttributes is null for nodes that are not elements, which also yields the default.
        NamedNodeMap attrs = node.getAttributes();
        if (attrs != null) {
            Node attr = attrs.getNamedItem(attrName);
            if (attr != null) {
                return attr.getTextContent().trim();
            }
        }
        return defaultValue;
    }

    static int getAttribute(Node node, String attrName, int defaultValue)
    {
        // The string overload trims first, so ' 3 ' parses to 3, while an absent, empty or
        // non-numeric value such as '3a' leaves defaultValue.
        String value = getAttribute(node, attrName, "");
        if (!value.isEmpty()) {
            try {
                defaultValue = Integer.parseInt(value, 10);
            }
            catch (NumberFormatException e) {
                // don't do anything
            }
        }
        return defaultValue;
    }

    @NonNull
    public static NodeIterator iterator(@Nullable final NodeList nodes)
    {
        return new NodeIterator() {
            private int _index = 0;
            // The length is captured once, so nodes added to a live NodeList after creation are
            // not visited.
            private final int _count = (nodes != null ? nodes.getLength() : 0);
            @Override
            public boolean hasNext() {
                return _index < _count;
            }
            @Override
            public Node next() {
                // next does not check hasNext; past the end, NodeList.item returns null.
                return nodes.item(_index++);
            }
            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
            @Override
            public Iterator<Node> iterator() {
                // Allows one for-each pass: returning itself works before any element is taken,
                // but a second loop over the same object would see nothing, so it throws instead.
                if (_index > 0) {
                    throw new IllegalStateException("NodeIterator can only be used once");
                }
                return this;
            }
        };
    }

    /**
     * Looks only at direct children and returns the first element whose qualified tag name matches
     * exactly and case-sensitively; text and comment nodes are skipped.
     */
    @Nullable
    public static Node getChildByName(@NonNull Node parent, @NonNull String childName) {
        // walk through each child of the parent...
        for (Node child : iterator(parent.getChildNodes())) {
            // ...and look for a node that is an element and match the requested name
            if (child.getNodeType() == Node.ELEMENT_NODE
                    && ((Element) child).getTagName().equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Returns the child's trimmed text, or defValue, which may be null, when no such child exists.
     */
    public static String getChildValue(@NonNull Node parent, @NonNull String childName, @Nullable String defValue) {
        Node child = getChildByName(parent, childName);
        if (child != null) {
            return child.getTextContent().trim();
        }
        return defValue;
    }
}

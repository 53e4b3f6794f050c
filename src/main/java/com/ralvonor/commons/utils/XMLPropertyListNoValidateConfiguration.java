package com.ralvonor.commons.utils;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.plist.XMLPropertyListConfiguration;
import org.apache.commons.configuration.tree.ConfigurationNode;
import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * An XML property list read without DTD validation and without fetching the DTD. Every dict inside
 * an array, at any depth, is an XMLPropertyListNoValidateConfiguration; the children of the root
 * keep the order of the document.
 */
public class XMLPropertyListNoValidateConfiguration extends XMLPropertyListConfiguration {

    private static final long serialVersionUID = 1L;

    public XMLPropertyListNoValidateConfiguration() {
        super();
    }

    @Override
    public void load(Reader in) throws ConfigurationException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            // The DOCTYPE's DTD is replaced by an empty one, so nothing is fetched.
            reader.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Handler handler = new Handler(getRootNode());
            reader.setContentHandler(handler);
            reader.setErrorHandler(handler);
            reader.parse(new InputSource(in));
        } catch (Exception e) {
            throw new ConfigurationException("Unable to parse the configuration file", e);
        }
    }

    /**
     * Builds the nodes while the document is parsed: a key becomes a child node of the dict being
     * read, a value is added to the node of its key, and an array collects its values in a list.
     */
    private static class Handler extends DefaultHandler {

        private final StringBuilder buffer = new StringBuilder();
        private final List<ConfigurationNode> stack = new ArrayList<>();

        Handler(ConfigurationNode root) {
            stack.add(root);
        }

        private ConfigurationNode peek() {
            return stack.isEmpty() ? null : stack.get(stack.size() - 1);
        }

        private ConfigurationNode pop() {
            return stack.isEmpty() ? null : stack.remove(stack.size() - 1);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) {
            // Text between elements (indentation) is not part of any key or value.
            buffer.setLength(0);
            if ("array".equals(qName)) {
                stack.add(new ArrayNode());
            } else if ("dict".equals(qName) && peek() instanceof ArrayNode) {
                XMLPropertyListNoValidateConfiguration config = new XMLPropertyListNoValidateConfiguration();
                ((ArrayNode) peek()).addValue(config);
                stack.add(config.getRootNode());
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) {
            if ("key".equals(qName)) {
                PListNode node = new PListNode();
                node.setName(buffer.toString());
                peek().addChild(node);
                stack.add(node);
            } else if ("dict".equals(qName)) {
                pop();
            } else {
                if ("string".equals(qName)) {
                    ((PListNode) peek()).addValue(buffer.toString());
                } else if ("integer".equals(qName)) {
                    ((PListNode) peek()).addIntegerValue(buffer.toString());
                } else if ("real".equals(qName)) {
                    ((PListNode) peek()).addRealValue(buffer.toString());
                } else if ("true".equals(qName)) {
                    ((PListNode) peek()).addTrueValue();
                } else if ("false".equals(qName)) {
                    ((PListNode) peek()).addFalseValue();
                } else if ("data".equals(qName)) {
                    ((PListNode) peek()).addDataValue(buffer.toString());
                } else if ("date".equals(qName)) {
                    try {
                        ((PListNode) peek()).addDateValue(buffer.toString());
                    } catch (IllegalArgumentException e) {
                        // An invalid date is left out, as XMLPropertyListConfiguration does.
                    }
                } else if ("array".equals(qName)) {
                    ArrayNode array = (ArrayNode) pop();
                    ((PListNode) peek()).addList(array);
                }
                // The node of a key is done once its value is read; an array stays for its next
                // values.
                if (!(peek() instanceof ArrayNode)) {
                    pop();
                }
            }
            buffer.setLength(0);
        }

        @Override
        public void characters(char[] ch, int start, int length) {
            buffer.append(ch, start, length);
        }
    }
}

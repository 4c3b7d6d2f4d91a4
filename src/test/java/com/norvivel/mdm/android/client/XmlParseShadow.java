package com.norvivel.mdm.android.client;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

/**
 * Android's Xml.parse runs the native Expat parser, which the JVM host lacks; this gives it the JDK's SAX parser,
 * with namespaces on as Android's has them. Tests that let the client read a server document use it.
 */
@Implements(Xml.class)
public class XmlParseShadow {

    @Implementation
    protected static void parse(String xml, ContentHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
    }
}

package host;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/**
 * Stand-in for the device's native Expat parser behind android.util.Xml.parse, which Robolectric
 * lacks: the same SAX events from the JDK's parser. Registered for the tests and the start in
 * robolectric.properties (see pom.xml).
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    public static void parse(String xml, ContentHandler contentHandler) throws SAXException {
        try {
            reader(contentHandler).parse(new InputSource(new StringReader(xml)));
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    @Implementation
    public static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws IOException, SAXException {
        InputSource source = new InputSource(in);
        source.setEncoding(encoding.name().replace('_', '-'));
        reader(contentHandler).parse(source);
    }

    private static XMLReader reader(ContentHandler contentHandler) throws SAXException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setContentHandler(contentHandler);
            reader.setErrorHandler(new DefaultHandler()); // throws, as Expat does, without printing
            return reader;
        } catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}

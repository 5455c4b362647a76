// Part of the stand-in for the forum directory and forum servers: decodes an XML-RPC call and
// encodes a reply or a fault, with Apache XML-RPC's parser and writer.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.apache.ws.commons.serialize.CharSetXMLWriter;
import org.apache.ws.commons.util.NamespaceContextImpl;
import org.apache.xmlrpc.XmlRpcConfig;
import org.apache.xmlrpc.common.TypeFactoryImpl;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.common.XmlRpcController;
import org.apache.xmlrpc.common.XmlRpcStreamConfig;
import org.apache.xmlrpc.common.XmlRpcWorkerFactory;
import org.apache.xmlrpc.parser.NullParser;
import org.apache.xmlrpc.parser.TypeParser;
import org.apache.xmlrpc.parser.XmlRpcRequestParser;
import org.apache.xmlrpc.serializer.XmlRpcWriter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

final class XmlRpc {
    /** A decoded call: byte[] for base64, Object[] for an array, HashMap for a struct, null for nil. */
    record Call(String method, List<Object> params) {
    }

    /** Gives the date format its time zone: the JVM's, which the engine reads zone-less dates in. */
    private static final XmlRpcController CONTROLLER = new XmlRpcController() {
        @Override
        protected XmlRpcWorkerFactory getDefaultXmlRpcWorkerFactory() {
            return null;
        }

        @Override
        public XmlRpcConfig getConfig() {
            return new XmlRpcHttpRequestConfigImpl();
        }
    };

    /** Apache's factory reads nil only as "ex:nil"; the app sends a plain <nil/>. */
    private static final TypeFactoryImpl TYPES = new TypeFactoryImpl(CONTROLLER) {
        @Override
        public TypeParser getParser(XmlRpcStreamConfig config, NamespaceContextImpl context, String uri, String name) {
            if (uri.isEmpty() && name.equals("nil")) {
                return new NullParser();
            }
            return super.getParser(config, context, uri, name);
        }
    };

    private XmlRpc() {
    }

    static Call read(InputStream in) throws Exception {
        XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
        config.setEnabledForExtensions(true);
        XmlRpcRequestParser parser = new XmlRpcRequestParser(config, TYPES);
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(parser);
        reader.parse(new InputSource(in));
        List<Object> params = parser.getParams() == null ? new ArrayList<>() : new ArrayList<>(parser.getParams());
        return new Call(parser.getMethodName(), params);
    }

    /** A methodResponse carrying value (maps, lists or arrays, byte[], String, Integer, Boolean, Date). */
    static byte[] reply(Object value) {
        return write(value, 0, null);
    }

    static byte[] fault(int code, String message) {
        return write(null, code, message);
    }

    private static byte[] write(Object value, int code, String message) {
        XmlRpcHttpRequestConfigImpl config = new XmlRpcHttpRequestConfigImpl();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Writer out = new OutputStreamWriter(bytes, StandardCharsets.UTF_8);
        CharSetXMLWriter xml = new CharSetXMLWriter();
        xml.setEncoding("UTF-8");
        xml.setDeclarating(true);
        xml.setWriter(out);
        XmlRpcWriter writer = new XmlRpcWriter(config, xml, TYPES);
        try {
            if (message == null) {
                writer.write(config, value);
            } else {
                writer.write(config, code, message);
            }
            out.flush();
        } catch (SAXException | IOException e) {
            throw new IllegalArgumentException("cannot encode " + value, e);
        }
        return bytes.toByteArray();
    }
}

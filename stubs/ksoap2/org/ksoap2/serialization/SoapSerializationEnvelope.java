// Stand-in for kSOAP2-android, which no registry here serves.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.kxml2.kdom.Document;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/** Writes a SOAP 1.1 envelope; reads one's Header elements and first Body element. */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /**
     * Never read in this stub; in kSOAP2 it changes how the body is written.
     */
    public boolean dotNet;
    public Element[] headerOut;
    public Element[] headerIn;
    public Element bodyIn;
    private SoapObject bodyOut;

    /**
     * The version is ignored here; kSOAP2 stores it and picks its namespaces from it.
     */
    public SoapSerializationEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    public Object getResponse() {
        return new SoapPrimitive(elements(bodyIn)[0]);
    }

    public void write(OutputStream out) throws IOException {
        XmlSerializer xml = new KXmlSerializer();
        xml.setOutput(out, "UTF-8");
        xml.setPrefix("soap", ENV);
        xml.startTag(ENV, "Envelope");
        if (headerOut != null) {
            xml.startTag(ENV, "Header");
            for (Element element : headerOut) element.write(xml);
            xml.endTag(ENV, "Header");
        }
        xml.startTag(ENV, "Body").startTag(bodyOut.namespace, bodyOut.name);
        for (Map.Entry<String, Object> property : bodyOut.properties.entrySet()) {
            xml.startTag("", property.getKey());
            if (property.getValue() != null) xml.text(property.getValue().toString());
            xml.endTag("", property.getKey());
        }
        xml.endTag(bodyOut.namespace, bodyOut.name).endTag(ENV, "Body").endTag(ENV, "Envelope");
        xml.endDocument();
    }

    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = new KXmlParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        Document document = new Document();
        document.parse(parser);
        Element envelope = document.getRootElement();
        int header = envelope.indexOf(ENV, "Header", 0);
        if (header >= 0) headerIn = elements(envelope.getElement(header));
        bodyIn = elements(envelope.getElement(ENV, "Body"))[0];
        // A Fault throws during parse here; kSOAP2 puts a SoapFault in bodyIn and getResponse
        // throws it.
        if (bodyIn.getName().equals("Fault"))
            throw new IOException("SOAP Fault: " + new SoapPrimitive(bodyIn.getElement(null, "faultstring")));
    }

    public static Element[] elements(Element parent) {
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++)
            if (parent.getElement(i) != null) elements.add(parent.getElement(i));
        return elements.toArray(new Element[0]);
    }
}

// Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope (ksoap2-android, not on Maven Central):
// a SOAP 1.1 envelope. write() puts the request object in the Body, its properties as child elements
// (in the request's namespace when dotNet, unqualified otherwise); parse() reads the answer's Body into a
// SoapObject tree, or a SoapFault for a Fault, which getResponse() then throws.
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope {
    public static final int VER11 = 110;
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public boolean dotNet;
    SoapObject bodyOut;
    Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        // only SOAP 1.1 (VER11) is spoken
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /**
     * Unlike ksoap2, a null body (before any parse) throws NullPointerException here instead of
     * giving null. Several properties give only the first here, not ksoap2's Vector of all of
     * them.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault)
            throw (SoapFault) bodyIn;
        SoapObject body = (SoapObject) bodyIn;
        return body.getPropertyCount() == 0 ? null : body.getProperty(0);
    }

    public void write(XmlSerializer xs) throws IOException {
        xs.setPrefix("soap", ENV);
        xs.startTag(ENV, "Envelope");
        xs.startTag(ENV, "Body");
        xs.setPrefix(dotNet ? "" : "n0", bodyOut.namespace);
        xs.startTag(bodyOut.namespace, bodyOut.name);
        String childNamespace = dotNet ? bodyOut.namespace : "";
        for (PropertyInfo p : bodyOut.properties) {
            xs.startTag(childNamespace, p.name);
            xs.text(String.valueOf(p.value));
            xs.endTag(childNamespace, p.name);
        }
        xs.endTag(bodyOut.namespace, bodyOut.name);
        xs.endTag(ENV, "Body");
        xs.endTag(ENV, "Envelope");
    }

    public void parse(XmlPullParser xp) throws IOException, XmlPullParserException {
        xp.nextTag();
        xp.require(XmlPullParser.START_TAG, ENV, "Envelope");
        while (xp.nextTag() == XmlPullParser.START_TAG && !"Body".equals(xp.getName()))
            readElement(xp); // skip a Header
        xp.require(XmlPullParser.START_TAG, ENV, "Body");
        xp.nextTag();
        Object content = readElement(xp);
        if ("Fault".equals(xp.getName()) && ENV.equals(xp.getNamespace())) {
            String faultstring = "SOAP Fault";
            for (PropertyInfo p : ((SoapObject) content).properties)
                if ("faultstring".equals(p.name))
                    faultstring = String.valueOf(p.value);
            bodyIn = new SoapFault(faultstring);
        } else {
            bodyIn = content;
        }
    }

    // Reads the element at the parser's START_TAG up to its END_TAG: text alone gives a String, child
    // elements (or nothing) a SoapObject.
    static Object readElement(XmlPullParser xp) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(xp.getNamespace(), xp.getName());
        StringBuilder text = new StringBuilder();
        while (xp.next() != XmlPullParser.END_TAG) {
            if (xp.getEventType() == XmlPullParser.START_TAG)
                object.addProperty(xp.getName(), readElement(xp));
            else if (xp.getEventType() == XmlPullParser.TEXT)
                text.append(xp.getText());
        }
        // For text, ksoap2 gives a SoapPrimitive rather than this String; toString() gives the
        // text in both.
        return object.getPropertyCount() > 0 || text.length() == 0 ? object : text.toString();
    }
}

// Stand-in for org.ksoap2.SoapFault (ksoap2-android, not on Maven Central): the Fault a SOAP service
// answered, thrown by SoapSerializationEnvelope.getResponse(); its message is the fault string.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    /**
     * Only the fault string is kept here; ksoap2's SoapFault also carries faultcode and detail
     * fields.
     */
    public SoapFault(String faultstring) {
        super(faultstring);
    }
}

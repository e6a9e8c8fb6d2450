// Stand-in for org.ksoap2.serialization.SoapObject (ksoap2-android, not on Maven Central): an XML element
// in a namespace with ordered named properties; a property is a String (an element holding text) or a
// nested SoapObject.
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
    String namespace;
    String name;
    ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo propertyInfo) {
        properties.add(propertyInfo);
        return this;
    }

    /**
     * This is package-private here, while ksoap2's SoapObject has it public.
     */
    SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.setName(name);
        info.setValue(value);
        return addProperty(info);
    }

    public int getPropertyCount() {
        return properties.size();
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }
}

// Stand-in for kSOAP2-android, which no registry here serves.
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

/** A request element with one child element per property. */
public class SoapObject {
    final String namespace;
    final String name;
    final Map<String, Object> properties = new LinkedHashMap<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        // Repeated names overwrite here; kSOAP2 appends a second property.
        properties.put(name, value);
        return this;
    }
}

// Stand-in for kSOAP2-android, which no registry here serves.
package org.ksoap2.serialization;

import org.kxml2.kdom.Element;

/** The text of a reply element. */
public class SoapPrimitive {
    private final String value;

    /**
     * Unlike kSOAP2, built from an Element's text children.
     */
    public SoapPrimitive(Element element) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < element.getChildCount(); i++)
            if (element.isText(i)) text.append(element.getText(i));
        value = text.toString();
    }

    @Override
    public String toString() {
        return value;
    }
}

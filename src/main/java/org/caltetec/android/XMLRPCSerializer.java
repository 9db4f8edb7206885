package org.caltetec.android;

import de.obvitix.cubeware.api.model.KRNLGuid;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Writes the parameters of a call and reads its response. Subclasses know the server's methods
 * and read their responses in deserialize.
 */
public abstract class XMLRPCSerializer {

    /**
     * Reads the response of a call. The parser stands on the start tag of the response's params,
     * or of its fault, in which case methodName is null and the result must be an ErrorResponse.
     */
    public abstract Object deserialize(XmlPullParser parser, String methodName)
            throws XmlPullParserException, IOException;

    /**
     * Writes one parameter as the content of its value element: a String, or a KRNLGuid's id
     * text, as string; an Integer as i4; null, or a KRNLGuid without text, as nil.
     */
    public String serialize(Object object) throws XMLRPCException {
        if (object instanceof KRNLGuid) {
            object = ((KRNLGuid) object).getGuid();
        }
        if (object == null) {
            return "<nil/>";
        } else if (object instanceof String) {
            return "<string>" + escape((String) object) + "</string>";
        } else if (object instanceof Integer) {
            return "<i4>" + object + "</i4>";
        }
        throw new XMLRPCException("Cannot send a parameter of type " + object.getClass().getName());
    }

    /**
     * Escapes the characters that may not stand as they are in XML text.
     */
    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}

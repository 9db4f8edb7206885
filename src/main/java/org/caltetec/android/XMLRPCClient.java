package org.caltetec.android;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Calls the methods of an XML-RPC server: each call is one HTTP(S) POST of a methodCall to the
 * URL, and its methodResponse is handed to the serializer. A fault in the response is thrown as
 * an XMLRPCFault.
 */
public class XMLRPCClient {

    /**
     * Error code of the fault the server answers a call with when it does not know the call's
     * session (never issued, logged out or expired).
     */
    private static final String SESSION_EXPIRED = "SESSION_EXPIRED";

    private final String mUrl;
    private final int mHttpPort;
    private final int mHttpsPort;
    private final HttpParams mHttpParams = new BasicHttpParams();
    private XMLRPCSerializer mSerializer;

    /**
     * The ports are used only when the URL names none: httpPort for http, httpsPort for https.
     */
    public XMLRPCClient(String url, int httpPort, int httpsPort) {
        this.mUrl = url;
        this.mHttpPort = httpPort;
        this.mHttpsPort = httpsPort;
    }

    /**
     * The connection timeout and the socket timeout set here with HttpConnectionParams apply to
     * every later call; 0 means no timeout.
     */
    public HttpParams getHttpParams() {
        return mHttpParams;
    }

    /**
     * Must be set before the first call.
     */
    public void setSerializer(XMLRPCSerializer serializer) {
        this.mSerializer = serializer;
    }

    public Object call(String method, Object... params) throws XMLRPCException {
        return callEx(method, params);
    }

    /**
     * @return what the serializer made of the response.
     * @throws XMLRPCFault when the server answers with a fault
     * @throws XMLRPCException when the request could not be sent or the response not read
     */
    public Object callEx(String method, Object[] params) throws XMLRPCException {
        final StringBuilder body = new StringBuilder();
        body.append("<?xml version=\"1.0\"?><methodCall><methodName>")
                .append(XMLRPCSerializer.escape(method)).append("</methodName><params>");
        for (Object param : params) {
            body.append("<param><value>").append(mSerializer.serialize(param)).append("</value></param>");
        }
        body.append("</params></methodCall>");

        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            final byte[] content = body.toString().getBytes("UTF-8");
            URL url = new URL(mUrl);
            if (url.getPort() == -1) {
                final int port = url.getProtocol().equalsIgnoreCase("https") ? mHttpsPort : mHttpPort;
                url = new URL(url.getProtocol(), url.getHost(), port, url.getFile());
            }
            // For https this is an HttpsURLConnection that uses the process-wide socket factory
            // and host name check that CubeWareApi installs.
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(HttpConnectionParams.getConnectionTimeout(mHttpParams));
            conn.setReadTimeout(HttpConnectionParams.getSoTimeout(mHttpParams));
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // the same headers as the session request in CubeWareApi
            conn.setRequestProperty("User-Agent", "CubewareBI");
            conn.setRequestProperty("Accept-Language", "de-de");
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
            conn.setRequestProperty("Content-Type", "text/xml");
            conn.setFixedLengthStreamingMode(content.length);

            final OutputStream out = conn.getOutputStream();
            out.write(content);
            out.close();

            final int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new XMLRPCException("HTTP status code: " + status + " " + conn.getResponseMessage());
            }
            in = conn.getInputStream();
            // gzip is offered in Accept-Encoding, so a gzip response is unwrapped before parsing
            if ("gzip".equals(conn.getContentEncoding())) {
                in = new GZIPInputStream(in);
            }

            final XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(new BufferedInputStream(in), null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "methodResponse");
            parser.nextTag();
            final String tag = parser.getName();
            if (tag.equals("params")) {
                return mSerializer.deserialize(parser, method);
            } else if (tag.equals("fault")) {
                final ErrorResponse errorResponse = (ErrorResponse) mSerializer.deserialize(parser, null);
                if (SESSION_EXPIRED.equals(errorResponse.getError())) {
                    errorResponse.setIsSessionError(true);
                }
                throw new XMLRPCFault(errorResponse);
            } else {
                throw new XMLRPCException("Bad tag <" + tag + "> in XML-RPC response of " + method);
            }
        } catch (XmlPullParserException e) {
            throw new XMLRPCException(e);
        } catch (IOException e) {
            throw new XMLRPCException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    /* nothing to do here */
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

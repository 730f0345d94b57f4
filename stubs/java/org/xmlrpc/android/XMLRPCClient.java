/*
 * Stand-in for XMLRPCClient of the android-xmlrpc library (org.xmlrpc.android), which no Maven
 * registry serves. A small working replacement that hands the calls on to the Apache XML-RPC client
 * (org.apache.xmlrpc:xmlrpc-client). Its default transport uses HttpURLConnection, so the JVM's
 * http.proxyHost/http.proxyPort settings apply. Results come as Apache gives them: a struct is a
 * HashMap, an array an Object[], an int an Integer, a string a String. Only the members that the
 * app calls are here.
 */
package org.xmlrpc.android;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public class XMLRPCClient {

    private final XmlRpcClient client = new XmlRpcClient();

    /** A client of the XML-RPC server at that URL. */
    public XMLRPCClient(String url) {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        try {
            config.setServerURL(new URL(url));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("bad XML-RPC server URL: " + url, e);
        }
        client.setConfig(config);
    }

    /** Calls the remote method with the parameters; a fault or a transport error is thrown. */
    public Object call(String method, Object... params) throws XmlRpcException {
        return client.execute(method, params);
    }
}

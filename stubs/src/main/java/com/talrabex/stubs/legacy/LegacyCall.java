package com.talrabex.stubs.legacy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Client side of the legacy user/collection server stand-in (see LegacyServerStandIn): one call
 * is an HTTP POST to http://&lt;address&gt;/legacy of the serialized {operation, arguments...};
 * the answer is the serialized result, or the exception the server raised.
 */
public class LegacyCall {

    public static Object call(String address, String operation, Object... args) throws Exception {
        Object[] request = new Object[args.length + 1];
        request[0] = operation;
        System.arraycopy(args, 0, request, 1, args.length);
        HttpURLConnection con = (HttpURLConnection) new URL("http://" + address + "/legacy").openConnection();
        con.setConnectTimeout(5000);
        con.setReadTimeout(60000);
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        try (ObjectOutputStream out = new ObjectOutputStream(con.getOutputStream())) {
            out.writeObject(request);
        }
        Object result;
        try (ObjectInputStream in = new ObjectInputStream(con.getInputStream())) {
            result = in.readObject();
        }
        if (result instanceof Exception) {
            throw (Exception) result;
        }
        return result;
    }

    /** A call whose failures (unreachable server, server error) leave the result null. */
    public static Object get(String address, String operation, Object... args) {
        try {
            return call(address, operation, args);
        } catch (Exception e) {
            return null;
        }
    }

    public static String address(String host, int port) {
        return host + ":" + port;
    }

    public static boolean ping(String address) {
        try {
            return Boolean.TRUE.equals(call(address, "ping"));
        } catch (Exception e) {
            return false;
        }
    }

    static IOException io(String message) {
        return new IOException(message);
    }
}

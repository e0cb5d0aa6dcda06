/*
 * Stand-in for the scanner library's HTTP API client (outside code that can't be had here): sends
 * the parameters as one JSON object and returns the parsed JSON reply.
 */
package org.whitesource.utils;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpApiQuery {

    private static final Logger logger = LoggerFactory.getLogger(HttpApiQuery.class);

    /**
     * Returns null when the request or the parse of its reply fails; the reason is logged.
     */
    public static JsonElement getHttpResponse(String url, Map<String, String> params, HttpApiQueryType type, WssProxy proxy) {
        try {
            HttpURLConnection connection;
            if (proxy == null) {
                connection = (HttpURLConnection) new URL(url).openConnection();
            } else {
                Proxy httpProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.host, Integer.parseInt(proxy.port)));
                connection = (HttpURLConnection) new URL(url).openConnection(httpProxy);
                if (StringUtils.isNotEmpty(proxy.user)) {
                    String credentials = proxy.user + ":" + StringUtils.defaultString(proxy.password);
                    connection.setRequestProperty("Proxy-Authorization",
                            "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
                }
            }
            connection.setRequestMethod(type.name());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream body = connection.getOutputStream()) {
                body.write(new Gson().toJson(params).getBytes(StandardCharsets.UTF_8));
            }
            try (Reader reply = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return JsonParser.parseReader(reply);
            }
        } catch (Exception e) {
            logger.warn("The request to {} failed: {}", url, e.toString());
            return null;
        }
    }
}

// Stand-in for Houston, the maker's backend: answers from the request and stubs/houston.json.
package com.calranor.houston;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HoustonServer {

    public static String start() throws IOException, JSONException {
        JSONObject data = new JSONObject(Files.readString(Paths.get("stubs/houston.json")));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            try {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes()));
                String transactionId = request.optString("transactionId");
                byte[] reply = (switch (exchange.getRequestURI().getPath()) {
                    case "/validate" -> new JSONObject().put("transactionId", transactionId)
                            .put("valid", !transactionId.isEmpty() && !request.optString("signature").isEmpty());
                    case "/dynamicstore" -> data.getJSONArray(request.getString("type"));
                    case "/subscriptions" -> Objects.requireNonNullElse(data.getJSONObject("subscriptions").optJSONArray(request.optString("username")), new JSONArray());
                    default -> throw new JSONException("No such request");
                }).toString().getBytes();
                exchange.sendResponseHeaders(200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }
}

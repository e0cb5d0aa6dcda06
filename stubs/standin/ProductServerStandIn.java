/*
 * Stand-in for the product server that capture mode asks (an outside server that can't be had
 * here). It answers getAllProducts and getAllProjects on /api/v1.1 from a JSON data file:
 *   java -cp target/xModuleAnalyzer.jar standin.ProductServerStandIn <port> <data file>
 */
package standin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ProductServerStandIn {

    private final JsonObject data;

    private ProductServerStandIn(JsonObject data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(Paths.get(args[1]))) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1.1", new ProductServerStandIn(data)::handle);
        server.start();
        System.out.println("Product server stand-in listening on http://localhost:" + args[0] + "/api/v1.1");
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject reply;
        try (Reader body = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            reply = !exchange.getRequestMethod().equals("POST") ? failure("only POST is answered") : answer(JsonParser.parseReader(body).getAsJsonObject());
        } catch (RuntimeException e) {
            reply = failure("the request is not a JSON object");
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(JsonObject request) {
        if (!request.has("requestType")) {
            return failure("requestType is missing");
        }
        if (!data.get("userKey").equals(request.get("userKey"))) {
            return failure("invalid userKey");
        }
        String requestType = request.get("requestType").getAsString();
        if (requestType.equals("getAllProducts")) {
            if (!data.get("orgToken").equals(request.get("orgToken"))) {
                return failure("invalid orgToken");
            }
            JsonArray products = new JsonArray();
            for (JsonElement product : data.getAsJsonArray("products")) {
                JsonObject entry = new JsonObject();
                entry.add("productName", product.getAsJsonObject().get("productName"));
                entry.add("productToken", product.getAsJsonObject().get("productToken"));
                products.add(entry);
            }
            return success("products", products);
        }
        if (requestType.equals("getAllProjects")) {
            for (JsonElement product : data.getAsJsonArray("products")) {
                if (product.getAsJsonObject().get("productToken").equals(request.get("productToken"))) {
                    JsonArray projects = new JsonArray();
                    for (JsonElement name : product.getAsJsonObject().getAsJsonArray("projects")) {
                        JsonObject entry = new JsonObject();
                        entry.add("projectName", name);
                        projects.add(entry);
                    }
                    return success("projects", projects);
                }
            }
            return failure("no product has the token " + request.get("productToken"));
        }
        return failure("unknown requestType " + requestType);
    }

    private static JsonObject success(String name, JsonArray list) {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", "Success");
        reply.add(name, list);
        return reply;
    }

    private static JsonObject failure(String reason) {
        JsonObject reply = new JsonObject();
        reply.addProperty("message", "Failed");
        reply.addProperty("data", reason);
        return reply;
    }
}

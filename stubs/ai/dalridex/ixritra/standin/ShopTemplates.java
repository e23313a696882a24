package ai.dalridex.ixritra.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the shop's template service: {@code templates/list} pages through a product's templates
 * (catalogue.json, with the labels that name the templates of the page), {@code templates/get} answers one template
 * with its file URLs pointing at this server, and {@code templates/files/} serves those files (images, masks, fonts).
 */
class ShopTemplates {
    private static final String BASE = "{base}";

    static void register(StandInServer server) {
        File folder = new File(server.getDataFolder(), "templates");
        server.route("templates/list", request -> list(folder, request.json()));
        server.route("templates/get", request -> get(server, folder, request.json()));
        server.route("templates/files/", request -> file(new File(folder, "files"), request.path));
    }

    private static JsonObject read(File file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject product(File folder, JsonObject request) throws IOException {
        JsonObject catalogue = read(new File(folder, "catalogue.json"));
        JsonElement product = catalogue.getAsJsonObject("products").get(request.has("id") ? request.get("id").getAsString() : "");
        if (product == null) {
            return null;
        }
        product.getAsJsonObject().addProperty("pageSize", catalogue.get("pageSize").getAsInt());
        return product.getAsJsonObject();
    }

    private static Object list(File folder, JsonObject request) throws IOException {
        JsonObject product = product(folder, request);
        if (product == null) {
            return StandInServer.Reply.json(404, "no such product");
        }
        JsonArray ids = product.getAsJsonArray("templates");
        int start = request.has("cursor") ? Integer.parseInt(request.get("cursor").getAsString()) : 0;
        int end = Math.min(ids.size(), start + product.get("pageSize").getAsInt());
        JsonArray data = new JsonArray();
        JsonArray page = new JsonArray();
        for (int i = start; i < end; i++) {
            JsonObject template = read(new File(folder, ids.get(i).getAsString() + ".json"));
            JsonObject entry = new JsonObject();
            for (String key : new String[]{"id", "name", "version", "revision", "order"}) {
                entry.add(key, template.get(key));
            }
            data.add(entry);
            page.add(ids.get(i));
        }
        JsonArray labels = new JsonArray();
        for (JsonElement label : product.getAsJsonArray("labels")) {
            for (JsonElement id : label.getAsJsonObject().getAsJsonArray("templates")) {
                if (page.contains(id)) {
                    labels.add(label);
                    break;
                }
            }
        }
        JsonObject cursor = new JsonObject();
        cursor.addProperty("hasAfter", end < ids.size());
        cursor.addProperty("after", String.valueOf(end));
        JsonObject reply = new JsonObject();
        reply.add("data", data);
        reply.add("labels", labels);
        reply.add("cursor", cursor);
        return reply;
    }

    private static Object get(StandInServer server, File folder, JsonObject request) throws IOException {
        JsonObject product = product(folder, request);
        JsonElement templateId = request.get("templateId");
        if (product == null || templateId == null || !product.getAsJsonArray("templates").contains(templateId)) {
            return StandInServer.Reply.json(404, "no such template");
        }
        String text = new String(Files.readAllBytes(new File(folder, templateId.getAsString() + ".json").toPath()), StandardCharsets.UTF_8);
        return new StandInServer.Reply(200, "application/json; charset=utf-8", text.replace(BASE, server.url()).getBytes(StandardCharsets.UTF_8));
    }

    private static Object file(File folder, String path) throws IOException {
        File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
        if (!file.isFile()) {
            return StandInServer.Reply.json(404, "no such file");
        }
        String type = file.getName().endsWith(".png") ? "image/png" : "application/octet-stream";
        return new StandInServer.Reply(200, type, Files.readAllBytes(file.toPath()));
    }
}

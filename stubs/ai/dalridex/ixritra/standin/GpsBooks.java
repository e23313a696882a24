package ai.dalridex.ixritra.standin;

import static ai.dalridex.ixritra.standin.StandInServer.error;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the print (GPS) server's book endpoints: books made for the shop's products (the app's
 * products.json, by the render options' product id), reorders that copy a book, the files and cover surface
 * uploaded to a book, and the order logs, all held in memory.
 */
class GpsBooks {
    private final Map<String, JsonObject> books = new LinkedHashMap<>();
    private final Map<String, StringBuilder> logs = new LinkedHashMap<>();
    private final Map<String, JsonObject> catalogue = new LinkedHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    static void register(StandInServer server) throws IOException {
        GpsBooks gps = new GpsBooks();
        server.route("books", request -> gps.create(request.json()));
        server.route("books/reorder", request -> gps.reorder(request.json()));
        server.route("books/", request -> gps.book(request));
        server.route("logs/", request -> gps.log(request.path.substring("logs/".length()), request.text()));
    }

    GpsBooks() throws IOException {
        for (JsonElement product : ShopCart.products()) {
            JsonObject item = product.getAsJsonObject();
            catalogue.put(item.getAsJsonObject("renderOptions").get("productId").getAsString(), item);
        }
    }

    private synchronized Object create(JsonObject request) {
        JsonObject renderOptions = request.getAsJsonObject("renderOptions");
        if (renderOptions == null || !catalogue.containsKey(renderOptions.get("productId").getAsString())) {
            return error(422, "product not supported");
        }
        JsonObject book = new JsonObject();
        book.addProperty("id", "book-" + ids.incrementAndGet());
        book.add("bookName", request.get("bookName"));
        book.add("endUserId", request.get("endUserId"));
        book.add("renderOptions", renderOptions);
        book.add("pages", request.get("pages"));
        book.add("metaInfo", request.get("metaInfo"));
        book.add("files", new JsonObject());
        books.put(book.get("id").getAsString(), book);
        return book;
    }

    /** A copy of a user's book; its amount is its photos for prints, else 1. */
    private synchronized Object reorder(JsonObject request) {
        JsonObject old = books.get(request.has("bookId") ? request.get("bookId").getAsString() : "");
        if (old == null || !old.get("endUserId").equals(request.get("endUserId"))) {
            return error(404, "no such book");
        }
        JsonObject book = old.deepCopy();
        book.addProperty("id", "book-" + ids.incrementAndGet());
        book.add("reorderedFrom", old.get("id"));
        JsonObject product = catalogue.get(old.getAsJsonObject("renderOptions").get("productId").getAsString());
        int files = old.getAsJsonObject("files").size();
        book.addProperty("amount", "spss".equals(product.get("layout").getAsString()) ? Math.max(files, 1) : 1);
        books.put(book.get("id").getAsString(), book);
        return book;
    }

    /**
     * books/{bookId}: the book, read back; books/{bookId}/files/{name}: keeps the file's size under its name;
     * books/{bookId}/cover: keeps the book's cover surface (JSON, naming its files by their names here).
     */
    private synchronized Object book(StandInServer.Request request) {
        String[] parts = request.path.split("/");
        JsonObject book = parts.length > 1 ? books.get(parts[1]) : null;
        boolean cover = parts.length == 3 && parts[2].equals("cover");
        boolean file = parts.length == 4 && parts[2].equals("files");
        if (book == null || !(parts.length == 2 || cover || file)) {
            return error(404, "no such book");
        }
        if (cover) {
            book.add("cover", request.json());
        } else if (file) {
            book.getAsJsonObject("files").addProperty(parts[3], request.body.length);
        }
        return cover || file ? new JsonObject() : book;
    }

    private synchronized Object log(String key, String text) {
        logs.computeIfAbsent(key, k -> new StringBuilder()).append(text);
        return new JsonObject();
    }
}

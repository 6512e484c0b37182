/*
 * Part of the stand-in for the ATCapture web service (see ApiServer): keeps the service's state as
 * JSON files in one folder, so it survives a restart.
 */
package standin.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

final class Store {

    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    final Path dir;

    Store(Path dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir.resolve("files"));
    }

    /** The object kept in NAME.json, or an empty one when there is none yet. */
    synchronized JsonObject read(String name) {
        Path file = dir.resolve(name + ".json");
        try {
            if (Files.isRegularFile(file)) {
                JsonElement e = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                if (e.isJsonObject()) return e.getAsJsonObject();
            }
        } catch (Exception ignored) {
            // an unreadable file starts over empty
        }
        return new JsonObject();
    }

    /** Writes through a sibling file and a move, so a crash leaves the old or the new state. */
    synchronized void write(String name, JsonObject value) {
        try {
            Path file = dir.resolve(name + ".json");
            Path tmp = dir.resolve(name + ".json.tmp");
            Files.writeString(tmp, GSON.toJson(value), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    Path files() {
        return dir.resolve("files");
    }
}

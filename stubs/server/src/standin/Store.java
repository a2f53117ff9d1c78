// Stand-in server for tests and runs, not the real service: the data each area serves, one JSON tree per area.
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each source file data/<area>.json is read at start-up into a working copy in <working dir>/data/<area>.json;
 * save() writes the trees back there. The source files are never written. Use it under synchronized (store).
 */
public final class Store {
    private final Path dir;
    private final Map<String, Map<String, Object>> areas = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public Store(Path source, Path work) throws IOException {
        this.dir = work.resolve("data");
        Files.createDirectories(dir);
        try (DirectoryStream<Path> files = Files.newDirectoryStream(source, "*.json")) {
            for (Path f : files) {
                String name = f.getFileName().toString();
                Object tree = Json.parse(Files.readString(f, StandardCharsets.UTF_8));
                areas.put(name.substring(0, name.length() - 5), (Map<String, Object>) tree);
            }
        }
        save();
    }

    /** The live tree of one area (an empty one if the area has no file). */
    public synchronized Map<String, Object> data(String area) {
        return areas.computeIfAbsent(area, k -> new LinkedHashMap<>());
    }

    public synchronized void save() throws IOException {
        for (Map.Entry<String, Map<String, Object>> e : areas.entrySet()) {
            // Written aside, then moved in place: tests reading the file see a whole tree, the old or the new one.
            Path part = dir.resolve(e.getKey() + ".json.part");
            Files.writeString(part, Json.write(e.getValue()), StandardCharsets.UTF_8);
            Files.move(part, dir.resolve(e.getKey() + ".json"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
    }
}

// Helper of the ad network stand-ins: reads a network's inventory, the file inventory.txt beside
// its classes. Each line holds an id that has ads, then the ids under it (zones, placements), if
// any, split by spaces; a line that starts with # is a comment.
package stubdata;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    public static Map<String, List<String>> read(Class<?> owner) {
        Map<String, List<String>> inventory = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                owner.getResourceAsStream("inventory.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] ids = line.trim().split("\\s+");
                if (!ids[0].isEmpty() && !ids[0].startsWith("#")) {
                    inventory.put(ids[0], Arrays.asList(ids).subList(1, ids.length));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return inventory;
    }
}

/*
 * Represents one entity as an integer id plus an attribute map, and reads typed values out of that
 * map by dotted path. Each getter converts the attributes to a Jackson tree with the given
 * ObjectMapper and walks one field name per path segment. It returns the default when the map is
 * null, a segment is missing, the value has the wrong type or the conversion throws.
 */
package co.talnolia.main.strapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class StrAPIEntityDTO {
    private final org.slf4j.Logger log = LoggerFactory.getLogger(StrAPIEntityDTO.class);

    /**
     * For ids 1 and 2 this builds {"connect": [{"id": 1}, {"id": 2}]}, the same shape that
     * Builder.addRelations writes in the create DTO.
     */
    public static Map<String, Object> relation(int... ids) {
        List<Map<String, Integer>> connect = new ArrayList<>();
        for (int j : ids) {
            connect.add(Map.of("id", j));
        }
        return Map.of("connect", connect);
    }

    int id;
    Map<String, Object> attributes;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    /**
     * For attributes {"owner": {"name": "a"}} and key "owner.name", the walk gets owner, then
     * name, and returns "a". A number at that path is not textual, so def comes back.
     */
    public String getStringOrDefault(ObjectMapper objectMapper, String key, String def) {
        if (attributes == null) {
            return def;
        }
        try {
            JsonNode rootNode = objectMapper.valueToTree(this.attributes);

            String[] keys = key.split("\\.");
            JsonNode currentNode = rootNode;

            for (String k : keys) {
                // A missing field makes get return null, so the next segment stops here with the
                // default instead of dereferencing null.
                if (currentNode == null) {
                    return def;
                }
                currentNode = currentNode.get(k);
            }
            if (currentNode != null && currentNode.isTextual()) {
                return currentNode.asText();
            }
        } catch (Exception e) {
            log.error("Error parsing JSON", e);
        }
        return def;
    }

    public Integer getIntOrDefault(ObjectMapper objectMapper, String key, int def) {
        if (attributes == null) {
            return def;
        }
        try {
            JsonNode rootNode = objectMapper.valueToTree(this.attributes);

            String[] keys = key.split("\\.");
            JsonNode currentNode = rootNode;

            for (String k : keys) {
                if (currentNode == null) {
                    return def;
                }
                currentNode = currentNode.get(k);
            }
            // isInt is true only for int nodes. A Long value or a numeric string gives def even
            // when it is small.
            if (currentNode != null && currentNode.isInt()) {
                return currentNode.asInt();
            }
        } catch (Exception e) {
            log.error("Error parsing JSON", e);
        }
        return def;
    }
}

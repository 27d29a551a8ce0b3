/*
 * Checks the dotted-path lookups on an entity's attributes: nested maps are walked key by key, and
 * a missing key, a missing map or a value of the wrong type gives the default.
 */
package co.talnolia.main.strapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import org.junit.jupiter.api.Test;

class StrAPIEntityDTOTest {

    @Test
    void pathLookupsGiveTheValueOrTheDefault() {
        var mapper = new ObjectMapper();
        var entity = new StrAPIEntityDTO();
        // A new entity has no attributes, so any path gives the default.
        assertEquals("-", entity.getStringOrDefault(mapper, "title", "-"));

        entity.setAttributes(Map.of("author", Map.of("name", "Ann", "age", 40), "pages", "12", "ratio", 1.5));
        assertEquals("Ann", entity.getStringOrDefault(mapper, "author.name", "-"));
        assertEquals("-", entity.getStringOrDefault(mapper, "author.city.zip", "-"));
        // The lookups do not convert between types: the integer 40 is not returned as a string,
        // and the string "12" or the double 1.5 is not returned as an int.
        assertEquals("-", entity.getStringOrDefault(mapper, "author.age", "-"));
        assertEquals(40, entity.getIntOrDefault(mapper, "author.age", 0));
        assertEquals(0, entity.getIntOrDefault(mapper, "pages", 0));
        assertEquals(0, entity.getIntOrDefault(mapper, "ratio", 0));
    }
}

/*
 * Holds the body for creating or updating an entity as one map of field values, exposed as data.
 * The nested Builder fills that map with plain fields and relation references, then build wraps
 * it.
 */
package co.talnolia.main.strapi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StrAPIEntityCreateDTO {
    public Map<String, Object> data;

    public StrAPIEntityCreateDTO() {
        this.data = new HashMap<>();
    }

    public StrAPIEntityCreateDTO(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public static class Builder {
        Map<String, Object> data;

        public Builder() {
            data = new HashMap<>();
        }

        /**
         * Puts one field value. Calling again with the same name replaces the earlier value.
         */
        public StrAPIEntityCreateDTO.Builder addField(String field, Object object) {
            data.put(field, object);
            return this;
        }

        /**
         * For ids 3 and 7 this stores name as {"connect": [{"id": 3}, {"id": 7}]}. With no ids the
         * connect list is empty.
         */
        public StrAPIEntityCreateDTO.Builder addRelations(String name, int... ids) {
            List<Map<String, Object>> relations = new ArrayList<>();
            for (int id : ids) {
                relations.add(Map.of("id", id));
            }
            data.put(name, Map.of("connect", relations));
            return this;
        }

        public StrAPIEntityCreateDTO.Builder addRelation(String name, int id) {
            data.put(name, Map.of("id", id));
            return this;
        }

        /**
         * Hands over the builder's own map rather than a copy, so later add calls on this builder
         * also change the built object.
         */
        public StrAPIEntityCreateDTO build() {
            return new StrAPIEntityCreateDTO(data);
        }
    }
}

/*
 * Wraps a single entity under data. The Builder starts from an empty entity and can copy an id
 * into it.
 */
package co.talnolia.main.strapi;

import jakarta.annotation.Nullable;

public class StrAPIEntityResponseDTO {
    public StrAPIEntityDTO data;

    public StrAPIEntityResponseDTO() {
    }

    public StrAPIEntityDTO getData() {
        return data;
    }

    public void setData(StrAPIEntityDTO data) {
        this.data = data;
    }

    public static class Builder {
        public StrAPIEntityDTO data;

        public Builder() {
            this.data = new StrAPIEntityDTO();
        }

        @Nullable
        public StrAPIEntityResponseDTO.Builder of(StrAPIEntityDTO entity) {
            if (entity == null) return this;
            data.setId(entity.getId());
            return this;
        }

        public StrAPIEntityResponseDTO build() {
            StrAPIEntityResponseDTO result = new StrAPIEntityResponseDTO();
            result.setData(data);
            return result;
        }
    }
}

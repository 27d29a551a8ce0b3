/*
 * Holds the decoded form of an upstream list reply: the entities under data and, under meta, the
 * pagination's page size and page count. Both counts are plain ints, so they read as 0 when the
 * JSON leaves them out, while a missing meta or pagination object stays null.
 */
package co.talnolia.main.strapi;

import java.util.List;

/**
 * Wrapper for list responses shaped {"data": [...], "meta": {"pagination": {...}}}.
 */
public class StrAPIEntityListResponseDTO {
    public List<StrAPIEntityDTO> data;
    public Meta meta;

    public List<StrAPIEntityDTO> getData() {
        return data;
    }

    public Meta getMeta() {
        return meta;
    }

    public static class Meta {
        public Pagination pagination;

        public Pagination getPagination() {
            return pagination;
        }
    }

    public static class Pagination {
        public int pageSize;
        public int pageCount;

        public int getPageSize() {
            return pageSize;
        }

        public int getPageCount() {
            return pageCount;
        }
    }
}

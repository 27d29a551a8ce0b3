/*
 * Calls StrapiService directly against the recording upstream, covering paging through getAll, the
 * empty result on 404, the JSON body that create sends, and createUser, which posts a user only
 * after finding a service named Cloud.
 */
package co.talnolia.main.strapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import co.talnolia.main.AbstractServiceTest;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class StrapiServiceTest extends AbstractServiceTest {

    @Autowired
    StrapiService strapi;

    /**
     * Builds a one-entity page whose id doubles as its page number, with page size 1 and the given
     * page count.
     */
    private static String page(int id, int pageCount) {
        return "{\"data\":[{\"id\":" + id + ",\"attributes\":{}}],"
                + "\"meta\":{\"pagination\":{\"page\":" + id + ",\"pageSize\":1,\"pageCount\":" + pageCount + "}}}";
    }

    @Test
    void getAllFollowsPageCountAndRepeatsPageSize() {
        // The first call matches by path alone. The later pages match only when the query carries
        // the filter, the next page number and pageSize=1 copied from the first page's meta.
        reply("GET /api/books", page(1, 3));
        reply("GET /api/books?filters[title][]=T&pagination[page]=2&pagination[pageSize]=1", page(2, 3));
        reply("GET /api/books?filters[title][]=T&pagination[page]=3&pagination[pageSize]=1", page(3, 3));

        List<StrAPIEntityDTO> all = strapi.getAll("/api/books", new StrapiService.Builder().filter("title", "T").build());

        assertEquals(List.of(1, 2, 3), all.stream().map(StrAPIEntityDTO::getId).toList());
        // Three calls for a page count of 3 show that paging stops at pageCount, and the key is
        // sent on every one of them.
        assertEquals(3, requests.size());
        assertEquals("Bearer test-key", requests.get(2).authorization());
    }

    @Test
    void getGivesEmptyOn404() {
        // No reply is set, so the upstream answers 404, which gives an empty result after a single
        // call.
        assertTrue(strapi.get("/api/books", new StrapiService.Builder().build()).isEmpty());
        assertEquals(1, requests.size());
    }

    @Test
    void createSendsTheBodyUnderDataAndReturnsTheStoredEntity() throws Exception {
        reply("POST /api/books", "{\"data\":{\"id\":4,\"attributes\":{\"title\":\"T\"}},\"meta\":{}}");

        var created = strapi.create("/api/books", new StrAPIEntityCreateDTO.Builder().addField("title", "T")
                .addRelations("tags", 1, 2).addRelation("author", 3).build());

        assertEquals(4, created.get().getId());
        var mapper = new ObjectMapper();
        // Fields go under data. A many-relation becomes a connect list of ids and a single
        // relation becomes a bare id object. Comparing parsed trees makes key order irrelevant.
        assertEquals(mapper.readTree("{\"data\":{\"title\":\"T\",\"tags\":{\"connect\":[{\"id\":1},{\"id\":2}]},"
                + "\"author\":{\"id\":3}}}"), mapper.readTree(requests.get(0).body()));
    }

    @Test
    void createUserPostsOnlyWhenACloudServiceExists() throws Exception {
        // With no Cloud service, createUser returns empty and only the lookup is recorded, with no
        // POST.
        reply("GET /api/services?filters[name][]=Cloud", "{\"data\":[]}");
        assertTrue(strapi.createUser("sid-1", "u@example.com", 2).isEmpty());
        assertEquals(1, requests.size());

        reply("GET /api/services?filters[name][]=Cloud", "{\"data\":[{\"id\":9,\"attributes\":{\"name\":\"Cloud\"}}]}");
        reply("POST /api/users", "{\"id\":5,\"username\":\"u@example.com\",\"email\":\"u@example.com\",\"sid\":\"sid-1\"}");
        assertEquals("sid-1", strapi.createUser("sid-1", "u@example.com", 2).get().getSid());
        // Index 2 because requests are not cleared: the first lookup is 0, the second lookup is 1
        // and the POST is 2. The third createUser argument shows up as the role's connect id.
        var sent = new ObjectMapper().readTree(requests.get(2).body());
        assertEquals("u@example.com", sent.get("username").asText());
        assertEquals(2, sent.at("/role/connect/0/id").asInt());
    }
}

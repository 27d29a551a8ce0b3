/*
 * Sends requests under /strapi through MockMvc and then inspects the recorded upstream calls,
 * which show how the proxy keeps each user to their own orders. A listing gets the caller's email
 * filter unless the token has ROLE_ADMIN. A read, edit or delete fetches the record first and goes
 * on only when its email is the caller's. Creates and edits overwrite the email with the caller's,
 * and a create also forces the status. Refusals come out of MockMvc as ServletException rather
 * than as an HTTP status.
 */
package co.talnolia.main.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import co.talnolia.main.AbstractServiceTest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.ServletException;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * The proxy jobs through the paths that DynamicEndpointRegistration maps from application.yml.
 */
class UserEntityResourceTest extends AbstractServiceTest {

    private static final String BOBS_ORDER = "{\"data\":{\"id\":1,\"attributes\":{\"email\":\"bob@example.com\"}}}";

    /**
     * The index counts upstream calls in order within the current test, for example 1 for the PUT
     * that follows the ownership fetch.
     */
    private static JsonNode sentData(int request) throws Exception {
        return new ObjectMapper().readTree(requests.get(request).body()).get("data");
    }

    @Test
    void listScopesAUserToOwnRowsAndSendsAnAdminsQueryAsIs() throws Exception {
        // Keyed by path only, so this single reply answers both listings whatever query each one
        // carries.
        reply("GET /api/orders", "{\"data\":[{\"id\":1,\"attributes\":{}}],\"meta\":{}}");
        mvc.perform(get("/strapi/api/orders").param("filters[item][$eq]", "pen")
                        .header(HttpHeaders.AUTHORIZATION, bearer("bob@example.com")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data[0].id").value(1));
        mvc.perform(get("/strapi/api/orders").param("filters[item][$eq]", "pen")
                        .header(HttpHeaders.AUTHORIZATION, bearer("admin@example.com", "ROLE_ADMIN")))
                .andExpect(status().isOk());

        assertEquals("/api/orders", requests.get(0).path());
        // The upstream always sees the service's configured key, never the caller's token.
        assertEquals("Bearer test-key", requests.get(0).authorization());
        // A non-admin's own filter is moved under $and at index 0, and the email filter for the
        // caller is appended, so the caller cannot widen the result past their rows.
        assertEquals("filters[$and][0][item][$eq]=pen&filters[email][]=bob@example.com", requests.get(0).query());
        // For the ROLE_ADMIN token the query goes upstream unchanged.
        assertEquals("filters[item][$eq]=pen", requests.get(1).query());
    }

    @Test
    void readOneForwardsOnlyTheCallersOwnRecord() throws Exception {
        reply("GET /api/orders/1", BOBS_ORDER);
        mvc.perform(get("/strapi/api/orders/1").header(HttpHeaders.AUTHORIZATION, bearer("bob@example.com")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.attributes.email").value("bob@example.com"));
        // Bob's read takes two upstream calls, while Alice's stops after one, so the forwarded
        // call happens only after the fetched record's email matches the caller.
        assertEquals(2, requests.size());

        requests.clear();
        assertThrows(ServletException.class, () -> mvc.perform(get("/strapi/api/orders/1")
                .header(HttpHeaders.AUTHORIZATION, bearer("alice@example.com"))));
        assertEquals(1, requests.size());
    }

    @Test
    void createStampsCallerAndPendingAndNeedsABody() throws Exception {
        reply("POST /api/orders", "{\"data\":{\"id\":7,\"attributes\":{}}}");
        // The body tries to set someone else's email and a finished status. The assertions below
        // show item passing through, email replaced by the caller's and status forced to pending.
        mvc.perform(post("/strapi/api/orders").header(HttpHeaders.AUTHORIZATION, bearer("bob@example.com"))
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"data\":{\"item\":\"pen\",\"email\":\"eve@example.com\",\"status\":\"done\"}}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.id").value(7));
        assertEquals("/api/orders", requests.get(0).path());
        assertEquals("pen", sentData(0).get("item").asText());
        assertEquals("bob@example.com", sentData(0).get("email").asText());
        assertEquals("pending", sentData(0).get("status").asText());

        requests.clear();
        // With no body the request fails before any upstream call, which is why the recorded list
        // stays empty.
        assertThrows(ServletException.class, () -> mvc.perform(post("/strapi/api/orders")
                .header(HttpHeaders.AUTHORIZATION, bearer("bob@example.com"))));
        assertTrue(requests.isEmpty());
    }

    @Test
    void editStampsCallerAndRefusesAnotherUsersRecord() throws Exception {
        // Both keys need replies: the GET is the ownership check, recorded at index 0, and the PUT
        // is recorded at index 1.
        reply("GET /api/orders/1", BOBS_ORDER);
        reply("PUT /api/orders/1", BOBS_ORDER);
        mvc.perform(put("/strapi/api/orders/1").header(HttpHeaders.AUTHORIZATION, bearer("bob@example.com"))
                        .contentType(MediaType.APPLICATION_JSON)
                        .content("{\"data\":{\"qty\":5,\"email\":\"eve@example.com\"}}"))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.id").value(1));
        assertEquals("PUT", requests.get(1).method());
        assertEquals(5, sentData(1).get("qty").asInt());
        assertEquals("bob@example.com", sentData(1).get("email").asText());

        requests.clear();
        assertThrows(ServletException.class, () -> mvc.perform(put("/strapi/api/orders/1")
                .header(HttpHeaders.AUTHORIZATION, bearer("alice@example.com"))
                .contentType(MediaType.APPLICATION_JSON).content("{\"data\":{\"qty\":6}}")));
        // Alice's edit ends after the ownership fetch, so no PUT reaches the upstream.
        assertEquals(1, requests.size());
    }

    @Test
    void deleteIsForwarded() throws Exception {
        reply("GET /api/orders/1", BOBS_ORDER);
        reply("DELETE /api/orders/1", BOBS_ORDER);
        mvc.perform(delete("/strapi/api/orders/1").header(HttpHeaders.AUTHORIZATION, bearer("bob@example.com")))
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.data.id").value(1));
        // The DELETE is the second call, after the same ownership fetch as a read.
        assertEquals("DELETE", requests.get(1).method());
        assertEquals("/api/orders/1", requests.get(1).path());
    }
}

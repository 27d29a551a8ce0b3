/*
 * Checks that /api/test needs a signed token: with one it returns the fixed greeting, and without
 * one it gets 401.
 */
package co.talnolia.main.ecp;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import co.talnolia.main.AbstractServiceTest;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpHeaders;

class LibraryTest extends AbstractServiceTest {

    @Test
    void greetingNeedsAValidToken() throws Exception {
        mvc.perform(get("/api/test").header(HttpHeaders.AUTHORIZATION, bearer("bob@example.com")))
                .andExpect(status().isOk())
                .andExpect(content().string("Hello from lib"));
        // A role-less token from bearer is enough for the greeting, so this second call shows that
        // only the missing header causes the refusal.
        mvc.perform(get("/api/test")).andExpect(status().isUnauthorized());
    }
}

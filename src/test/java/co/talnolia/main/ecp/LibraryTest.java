package co.talnolia.main.ecp;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import co.talnolia.main.TestTokens;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@AutoConfigureMockMvc
class LibraryTest {

    @Autowired
    MockMvc mvc;

    @Test
    void greetingNeedsAValidToken() throws Exception {
        mvc.perform(get("/api/test").header(HttpHeaders.AUTHORIZATION, TestTokens.bearer("bob@example.com")))
                .andExpect(status().isOk())
                .andExpect(content().string("Hello from lib"));
        mvc.perform(get("/api/test")).andExpect(status().isUnauthorized());
    }
}

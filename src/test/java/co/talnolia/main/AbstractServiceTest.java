/*
 * Boots the whole application for tests and points its upstream endpoint at an in-process
 * HttpServer that records every request and answers from a table of canned JSON. The server starts
 * once, when the class is loaded, on a free port. Its port is handed to Spring through
 * @DynamicPropertySource. The request list and the reply table are static, so all subclasses share
 * them, and both are emptied before each test. A test must therefore call reply and then drive
 * mvc, and it reads requests afterwards in the order the service made its calls.
 */
package co.talnolia.main;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The whole service, with its upstream API replaced by a recording server inside the test: every
 * request is recorded, and answered with the JSON a test set for it, else 404.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class AbstractServiceTest {

    /**
     * The query is the decoded form returned by URI.getQuery, so a test compares brackets and
     * dollar signs as written. The body is an empty string when nothing was sent.
     */
    public record Request(String method, String path, String query, String authorization, String body) {
    }

    /**
     * The server's handler thread writes to this list and the test thread reads it, so both sides
     * use concurrent collections.
     */
    protected static final List<Request> requests = new CopyOnWriteArrayList<>();
    private static final Map<String, String> replies = new ConcurrentHashMap<>();
    /**
     * Bound to port 0 at class load, so each JVM gets whatever free port the OS picks, and this
     * field stays in place for every test that follows.
     */
    private static final HttpServer upstream = startUpstream();

    @Autowired
    protected MockMvc mvc;

    @DynamicPropertySource
    static void upstreamSettings(DynamicPropertyRegistry registry) {
        // Resolved lazily, after the server is listening, so the application calls the recording
        // server and sends this fixed key as its own credential.
        registry.add("service.strapi-endpoint", () -> "http://localhost:" + upstream.getAddress().getPort());
        registry.add("service.strapi-key", () -> "test-key");
    }

    @BeforeEach
    void forgetRequests() {
        // Clearing both tables means a reply set in one test never answers a call in the next.
        requests.clear();
        replies.clear();
    }

    /**
     * Answers "METHOD path", or "METHOD path?query" with the query decoded, with 200 and json.
     */
    protected static void reply(String request, String json) {
        replies.put(request, json);
    }

    /**
     * A valid Authorization header, signed with the sign-in stand-in's development key as
     * stubs/signin/token.sh does.
     */
    protected static String bearer(String email, String... roles) throws Exception {
        String pem = Files.readString(Path.of("stubs/signin/private.pem"));
        // Takes the text from the end of the BEGIN marker to the start of the END marker and
        // strips all whitespace, leaving the base64 of the PKCS#8 key.
        String key = pem.substring(pem.indexOf("KEY-----") + 8, pem.indexOf("-----END")).replaceAll("\\s", "");
        // Roles go into the auth claim as a list, empty when none are given, and the token expires
        // one minute after it is made.
        var claims = new JWTClaimsSet.Builder().subject(email).claim("auth", List.of(roles))
                .expirationTime(new Date(System.currentTimeMillis() + 60_000)).build();
        SignedJWT jwt = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), claims);
        jwt.sign(new RSASSASigner(KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key)))));
        return "Bearer " + jwt.serialize();
    }

    private static HttpServer startUpstream() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
            server.createContext("/", exchange -> {
                URI uri = exchange.getRequestURI();
                requests.add(new Request(exchange.getRequestMethod(), uri.getPath(), uri.getQuery(),
                        exchange.getRequestHeaders().getFirst("Authorization"),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                String request = exchange.getRequestMethod() + " " + uri.getPath();
                // The exact "METHOD path?query" entry wins and the path-only entry is the
                // fallback. With no query the first key ends in "?null", so the path-only entry
                // answers.
                String json = replies.getOrDefault(request + "?" + uri.getQuery(), replies.get(request));
                byte[] body = (json == null ? "{}" : json).getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                // An unmatched request still ends up recorded, since recording happens first, and
                // then gets a 404 with an empty JSON object as its body.
                exchange.sendResponseHeaders(json == null ? 404 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

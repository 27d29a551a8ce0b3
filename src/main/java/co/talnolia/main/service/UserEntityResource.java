/*
 * Forwards requests to the upstream base URL that StrapiService supplies, rewriting each one for
 * the caller. Every handler cuts the configured prefix off the URI, copies the query parameters,
 * and sends the call through a RestClient with the service's headers. Any upstream error status
 * becomes a RuntimeException. For non-admins, reads are narrowed by an email filter set to the
 * principal's name, and writes stamp that email into the payload. Hooks run around creates and
 * edits, and editing first loads the existing record so the after-edit hook gets both versions.
 */
package co.talnolia.main.service;

import co.talnolia.main.config.ServiceProperties;
import co.talnolia.main.strapi.StrAPIEntityCreateDTO;
import co.talnolia.main.strapi.StrAPIEntityDTO;
import co.talnolia.main.strapi.StrAPIEntityResponseDTO;
import co.talnolia.main.strapi.StrapiService;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URL;
import java.security.Principal;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.client.RestClient;

@Component
public class UserEntityResource {

    private Logger log = LoggerFactory.getLogger(UserEntityResource.class);
    private final StrapiService strAPIService;
    /**
     * Built with RestClient.create() instead of being injected, so it carries default settings.
     * The host, scheme, port and headers are set on each request.
     */
    private final RestClient restClient;
    private final ObjectMapper objectMapper;
    private final Hook hookService;
    private final ServiceProperties serviceProperties;

    public UserEntityResource(
            StrapiService strAPIService,
            ObjectMapper objectMapper,
            Hook hookService, ServiceProperties serviceProperties) {
        this.strAPIService = strAPIService;
        this.restClient = RestClient.create();
        this.objectMapper = objectMapper;
        this.hookService = hookService;
        this.serviceProperties = serviceProperties;
    }

    public ResponseEntity<Object> proxySTRAPIEntityGet(
            HttpServletRequest request,
            @RequestBody Optional<Object> body, Principal authToken) {

        URL base = this.strAPIService.getURL();

        // Assumes the URI starts with the prefix and cuts that many characters. With prefix
        // "/proxy" and URI "/proxy/api/items", the forwarded path is "/api/items".
        String forwardedPath = request.getRequestURI().substring(serviceProperties.getPrefix().length());

        boolean admin = hookService.isAdmin(authToken);

        MultiValueMap<String, String> finalQueryParam = new LinkedMultiValueMap<>();
        // For non-admins, every client key passes through scopeFilterKey, so client filters are
        // nested under $and instead of sitting at the top level beside the email filter added
        // below. Each key keeps all its values.
        request.getParameterMap().keySet()
                .forEach(x -> finalQueryParam.put(admin ? x : scopeFilterKey(x),
                        Arrays.asList(request.getParameterMap().get(x))));

        if (!admin) {
            // Client filter keys were already moved under $and, so this top-level key holds only
            // the caller's name.
            finalQueryParam.put("filters[email][]", Arrays.asList(authToken.getName()));
        }

        var result = restClient.method(request.getMethod() == null ? HttpMethod.GET : HttpMethod.valueOf(request.getMethod()))
                .uri(b -> b
                        .host(base.getHost()).scheme(base.getProtocol()).port(base.getPort())
                        .path(forwardedPath)
                        .queryParams(finalQueryParam)
                        .build())
                .headers(x -> x.addAll(this.strAPIService.getStrApiHeaders()))
                .body(body)
                .exchange(
                        (rq, clientResponse) -> {

                            // The upstream status is not carried into this method's response. Only
                            // the error body survives, as the exception message.
                            if (clientResponse.getStatusCode().isError()) {
                                throw new RuntimeException(clientResponse.bodyTo(String.class));
                            }

                            // If bodyTo returns null because there is no body, a
                            // NullPointerException is raised instead of answering 200 with
                            // nothing.
                            return Objects.requireNonNull(clientResponse.bodyTo(Object.class));
                        });

        return ResponseEntity.ok().body(result);
    }

    public ResponseEntity<Object> proxySTRAPIEntityGetOne(
            HttpServletRequest request,
            @PathVariable String id,
            Principal authToken) {

        URL base = this.strAPIService.getURL();

        String forwardedPath = request.getRequestURI().substring(serviceProperties.getPrefix().length());

        final StrapiService.Builder querybuilder = new StrapiService.Builder();

        // For a non-admin, a missing record and a record with someone else's email raise the same
        // "No data found" error, so the two cases look alike to the caller.
        if (!hookService.isAdmin(authToken)) {
            querybuilder.filter("email", authToken.getName());
        }

        Optional<StrAPIEntityDTO> data = this.strAPIService.getOne(forwardedPath,
                querybuilder.build());

        if (data.isEmpty()) {
            throw new RuntimeException("No data found for user " + authToken.getName());
        }

        if (!hookService.isAdmin(authToken)) {
            // The comparison ignores case, and "" is the default when the email field is absent,
            // so a record without an email is refused.
            if (!data.get().getStringOrDefault(objectMapper, "email", "").equalsIgnoreCase(authToken.getName())) {
                throw new RuntimeException("No data found for user " + authToken.getName());
            }
        }

        log.info("proxySTRAPIEntity {}", forwardedPath);

        // The checks above only gate access. The record is then fetched again below so the raw
        // upstream JSON is returned instead of the DTO, with no request body.
        boolean admin = hookService.isAdmin(authToken);

        MultiValueMap<String, String> finalQueryParam = new LinkedMultiValueMap<>();
        request.getParameterMap().keySet()
                .forEach(x -> finalQueryParam.put(admin ? x : scopeFilterKey(x),
                        Arrays.asList(request.getParameterMap().get(x))));

        if (!admin) {
            finalQueryParam.put("filters[email][]", Arrays.asList(authToken.getName()));
        }

        var result = restClient.method(request.getMethod() == null ? HttpMethod.GET : HttpMethod.valueOf(request.getMethod()))
                .uri(b -> b
                        .host(base.getHost()).scheme(base.getProtocol()).port(base.getPort())
                        .path(forwardedPath)
                        .queryParams(finalQueryParam)
                        .build())
                .headers(x -> x.addAll(this.strAPIService.getStrApiHeaders()))
                .exchange(
                        (rq, clientResponse) -> {

                            if (clientResponse.getStatusCode().isError()) {
                                throw new RuntimeException(clientResponse.bodyTo(String.class));
                            }

                            return Objects.requireNonNull(clientResponse.bodyTo(Object.class));
                        });

        return ResponseEntity.ok().body(result);
    }

    /**
     * Nests a client supplied filter parameter under an $and group so that it
     * is always combined with the per-user email filter.
     */
    private static String scopeFilterKey(String key) {
        // "filters[title][$eq]" becomes "filters[$and][0][title][$eq]", "filters" becomes
        // "filters[$and][0]", and keys such as "sort" or "filtersX" come back unchanged.
        if (key.equals("filters") || key.startsWith("filters[")) {
            return "filters[$and][0]" + key.substring("filters".length());
        }
        return key;
    }

    public ResponseEntity<StrAPIEntityResponseDTO> proxySTRAPIEntityCreate(
            HttpServletRequest request,
            @RequestBody Optional<StrAPIEntityCreateDTO> body,
            Principal authToken)
            throws Exception {

        URL base = this.strAPIService.getURL();
        String forwardedPath = request.getRequestURI().substring(serviceProperties.getPrefix().length());
        log.info("proxySTRAPIEntity {}", forwardedPath);

        MultiValueMap<String, String> finalQueryParam = new LinkedMultiValueMap<>();
        request.getParameterMap().keySet()
                .forEach(x -> finalQueryParam.put(x,
                        Arrays.asList(request.getParameterMap().get(x))));

        if (body.isEmpty()) {
            throw new RuntimeException("Body is empty");
        }

        // Only a payload with a data map is stamped. Non-admins have email overwritten with their
        // name, and every new row, admins' included, starts with status "pending".
        var entity = body.get();

        // setting row status to pending
        if (entity.data != null) {
            if (!hookService.isAdmin(authToken)) {
                entity.data.put("email", authToken.getName());
            }

            entity.data.put("status", "pending");
        }

        // Runs after stamping, and body wraps this same entity object, so any change the hook
        // makes is what gets forwarded.
        hookService.hookBeforeCreateResource(authToken.getName(), request.getMethod(), forwardedPath, entity);

        StrAPIEntityResponseDTO result = restClient.method(request.getMethod() == null ? HttpMethod.GET : HttpMethod.valueOf(request.getMethod()))
                .uri(b -> b
                        .host(base.getHost()).scheme(base.getProtocol()).port(base.getPort())
                        .path(forwardedPath)
                        .queryParams(finalQueryParam)
                        .build())
                .headers(x -> x.addAll(this.strAPIService.getStrApiHeaders()))
                .body(body)
                .exchange(
                        (rq, clientResponse) -> {

                            if (clientResponse.getStatusCode().isError()) {
                                throw new RuntimeException(clientResponse.bodyTo(String.class));
                            }

                            // A successful reply with no body becomes an error here, so result is
                            // never null when the after-create hook runs.
                            var responseBody = clientResponse.bodyTo(StrAPIEntityResponseDTO.class);

                            if (responseBody == null) {
                                throw new RuntimeException("Response body is null");
                            }

                            return responseBody;
                        });

        // Runs only after a successful upstream create, so an exception here leaves a record that
        // already exists upstream.
        hookService.hookAfterCreateResource(forwardedPath, result.getData());

        return ResponseEntity.ok().body(result);
    }

    public ResponseEntity<StrAPIEntityResponseDTO> proxySTRAPIEntityEdit(
            HttpServletRequest request,
            @RequestBody Optional<StrAPIEntityCreateDTO> body,
            @PathVariable String id,
            Principal authToken)
            throws Exception {

        URL base = this.strAPIService.getURL();
        String forwardedPath = request.getRequestURI().substring(serviceProperties.getPrefix().length());

        // The lookup always filters by the caller's email, admins included, and must match it.
        // This means edits and deletes reach only records whose email equals the caller's name.
        Optional<StrAPIEntityDTO> data = this.strAPIService.getOne(forwardedPath,
                new StrapiService.Builder().filter("email", authToken.getName()).build());

        if (data.isEmpty()) {
            throw new RuntimeException("No data found for user " + authToken.getName());
        }

        if (!data.get().getStringOrDefault(objectMapper, "email", "").equalsIgnoreCase(authToken.getName())) {
            throw new RuntimeException("No data found for user " + authToken.getName());
        }

        log.info("proxySTRAPIEntity {}", forwardedPath);

        MultiValueMap<String, String> finalQueryParam = new LinkedMultiValueMap<>();
        request.getParameterMap().keySet()
                .forEach(x -> finalQueryParam.put(x,
                        Arrays.asList(request.getParameterMap().get(x))));

        if (request.getMethod().equalsIgnoreCase("PUT") && body.isEmpty()) {
            throw new RuntimeException("Body is empty");
        }

        // Only PUT stamps the email for non-admins and runs the before-edit hook, and DELETE skips
        // both. Unlike create, status is left as sent.
        if (request.getMethod().equalsIgnoreCase("PUT")) {
            var entity = body.get();

            if (entity.data != null && !hookService.isAdmin(authToken)) {
                entity.data.put("email", authToken.getName());
            }

            hookService.hookBeforEditResource(authToken.getName(), request.getMethod(), body.get(), forwardedPath);
        }

        StrAPIEntityResponseDTO  result = restClient.method(
                request.getMethod() == null ? HttpMethod.GET : HttpMethod.valueOf(request.getMethod()))
                .uri(b -> b
                        .host(base.getHost()).scheme(base.getProtocol()).port(base.getPort())
                        .path(forwardedPath)
                        .queryParams(finalQueryParam)
                        .build())
                .headers(x -> x.addAll(this.strAPIService.getStrApiHeaders()))
                .body(body)
                .exchange(
                        (rq, clientResponse) -> {

                            if (clientResponse.getStatusCode().isError()) {
                                throw new RuntimeException(clientResponse.bodyTo(String.class));
                            }

                            var responseBody = clientResponse.bodyTo(StrAPIEntityResponseDTO.class);

                            if (responseBody == null) {
                                throw new RuntimeException("Response body is null");
                            }

                            return responseBody;
                        });

        // A DELETE returns before the after-edit hook, so that hook fires only for PUT.
        if (request.getMethod().equals("DELETE")) {
            return ResponseEntity.ok().body(result);
        }

        // data holds the record read before the forwarded call, so the hook receives the state
        // before and after the edit.
        hookService.hookAfterEditResource(forwardedPath, data.get(), result.getData());

        return ResponseEntity.ok().body(result);
    }
}

/*
 * Calls a remote REST API whose base URL and bearer key come from ServiceProperties. Every request
 * method rebuilds the target from the base URL's scheme, host and port plus the given path and
 * query. It attaches the headers from getStrApiHeaders and turns error statuses into a
 * RuntimeException carrying the response body. The lookups reduce list or single-entity responses
 * to an Optional, getAll follows pagination through repeated calls to get, and createUser chains a
 * lookup with a POST. The nested Builder assembles the filter query maps these methods accept.
 */
package co.talnolia.main.strapi;

import co.talnolia.main.config.ServiceProperties;

import java.net.URL;
import java.security.SecureRandom;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClient;

@Service
public class StrapiService {
    DateTimeFormatter formatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneId.systemDefault());
    private final org.slf4j.Logger log = LoggerFactory.getLogger(StrapiService.class);
    /**
     * One generator is shared by every generated password, across all instances.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Created once with default settings and reused for every request this service sends.
     */
    private final RestClient restClient;
    private final ServiceProperties applicationProperties;

    public StrapiService(ServiceProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
        this.restClient = RestClient.create();
    }

    /**
     * Parses the configured endpoint on every call and wraps a parse failure in a
     * RuntimeException. The request methods use only the scheme, host and port of the result, so
     * any path in the configured value is ignored. getPort gives -1 when the URL names no port,
     * and the URI builder treats -1 as no port.
     */
    public URL getURL() {
        try {
            return new URL(applicationProperties.getStrapiEndpoint());
        } catch (Exception e) {
            throw new RuntimeException("Cannot get url to run ", e);
        }
    }

    public MultiValueMap<String, String> getStrApiHeaders() {
        return getStrApiHeaders(new HttpHeaders());
    }

    /**
     * 32 random bytes encode to 43 URL-safe Base64 characters, because padding is dropped.
     */
    private static String generatePassword() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Builds a fresh header map. Authorization is always the bearer key. Accept and Content-Type
     * are taken from the caller's headers when present; otherwise they default to a three-type
     * Accept list and application/json. Other caller headers are not carried over.
     */
    public MultiValueMap<String, String> getStrApiHeaders(HttpHeaders headers) {
        MultiValueMap<String, String> data = new HttpHeaders();
        data.put("Authorization", Collections.singletonList(String.format("Bearer %s", applicationProperties.getStrapiKey())));
        if (headers.containsKey(HttpHeaders.ACCEPT)) {
            data.put("Accept", headers.get(HttpHeaders.ACCEPT));
        } else {
            data.put("Accept", Arrays.asList("application/json", "text/plain", "*/*"));
        }
        if (headers.get(HttpHeaders.CONTENT_TYPE) != null) {
            data.put("Content-Type", headers.get(HttpHeaders.CONTENT_TYPE));
        } else {
            data.put("Content-Type", Collections.singletonList("application/json"));
        }
        return data;
    }

    /**
     * Looks up the service named Cloud first. When that lookup finds nothing, flatMap skips the
     * POST and the result is empty; only the presence of a match decides whether the POST runs.
     * The user is posted with the email as both username and email, a random password, id as sid,
     * and the role connected by id.
     */
    public Optional<StrAPIUser> createUser(String id, String email, int role) {
        URL finalBase = this.getURL();
        MultiValueMap<String, String> finalQueryParam = new LinkedMultiValueMap<>();
        finalQueryParam.put("filters[name][]", Collections.singletonList("Cloud"));
        return this.getFirstOrEmpty("/api/services", finalQueryParam)
                .flatMap(serviceDTO ->
                        restClient
                                .method(HttpMethod.POST)
                                .uri(builder ->
                                        builder.host(finalBase.getHost())
                                                .scheme(finalBase.getProtocol())
                                                .port(finalBase.getPort())
                                                .path("/api/users")
                                                .build()
                                )
                                .headers(f -> f.addAll(getStrApiHeaders()))
                                .body(
                                        Map.of(
                                                "username", email,
                                                "email", email,
                                                "password", generatePassword(),
                                                "sid", id,
                                                "role", Map.of("connect", Collections.singletonList(Map.of("id", role)))
                                        )
                                )
                                .exchange((request, clientResponse) -> {
                                    // The error body becomes the exception message, so callers see
                                    // the server's explanation rather than a bare status.
                                    if (clientResponse.getStatusCode().isError()) {
                                        String errorBody = clientResponse.bodyTo(String.class);
                                        throw new RuntimeException(errorBody);
                                    }
                                    // A null decoded body maps to an empty Optional.
                                    return Optional.ofNullable(clientResponse.bodyTo(StrAPIUser.class));
                                })
                );
    }

    /**
     * The users path is decoded as a bare JSON array of StrAPIUser, not the data-wrapped list the
     * other lookups expect. Only the first match is kept.
     */
    public Optional<StrAPIUser> getFirstUserOrEmpty(MultiValueMap<String, String> finalQueryParam) {
        log.info("getFirstUserOrEmpty");
        URL finalBase = this.getURL();
        return this
                .restClient
                .method(HttpMethod.GET)
                .uri(builder ->
                        builder.host(finalBase.getHost())
                                .scheme(finalBase.getProtocol())
                                .port(finalBase.getPort())
                                .path("/api/users")
                                .queryParams(finalQueryParam)
                                .build()
                )
                .headers(httpHeaders -> httpHeaders.addAll(this.getStrApiHeaders()))
                .exchange((request, clientResponse) -> {
                    if (clientResponse.getStatusCode().isError()) {
                        String errorBody = clientResponse.bodyTo(String.class);
                        throw new RuntimeException(errorBody);
                    }
                    return Optional.ofNullable(clientResponse.bodyTo(StrAPIUser[].class)).flatMap(
                            users -> {
                                // An empty array gives an empty Optional rather than an index
                                // error.
                                if (users.length >= 1) {
                                    return Optional.ofNullable(users[0]);
                                } else {
                                    return Optional.empty();
                                }
                            }
                    );
                });
    }

    /**
     * Expects a list response and keeps the first element of data. A null or empty data list gives
     * an empty Optional, while an error status throws.
     */
    public Optional<StrAPIEntityDTO> getFirstOrEmpty(String endPoint, MultiValueMap<String, String> finalQueryParam) {
        URL finalBase = this.getURL();
        return this
                .restClient
                .method(HttpMethod.GET)
                .uri(builder ->
                        builder.host(finalBase.getHost())
                                .scheme(finalBase.getProtocol())
                                .port(finalBase.getPort())
                                .path(endPoint)
                                .queryParams(finalQueryParam)
                                .build()
                )
                .headers(httpHeaders -> httpHeaders.addAll(this.getStrApiHeaders()))
                .exchange((request, clientResponse) -> {
                    if (clientResponse.getStatusCode().isError()) {
                        String errorBody = clientResponse.bodyTo(String.class);
                        throw new RuntimeException(errorBody);
                    }
                    return Optional.ofNullable(clientResponse.bodyTo(StrAPIEntityListResponseDTO.class)).flatMap(
                            response -> {
                                if (response.getData() != null && response.getData().size() >= 1) {
                                    return Optional.of(response.getData().get(0));
                                } else {
                                    return Optional.empty();
                                }
                            }
                    );
                });

    }

    /**
     * Expects a single-entity response. If its data is null, map turns that into an empty
     * Optional.
     */
    public Optional<StrAPIEntityDTO> getOne(String endPoint, MultiValueMap<String, String> finalQueryParam) {
        URL finalBase = this.getURL();
        return this
                .restClient
                .method(HttpMethod.GET)
                .uri(builder ->
                        builder.host(finalBase.getHost())
                                .scheme(finalBase.getProtocol())
                                .port(finalBase.getPort())
                                .path(endPoint)
                                .queryParams(finalQueryParam)
                                .build()
                )
                .headers(httpHeaders -> httpHeaders.addAll(this.getStrApiHeaders()))
                .exchange((request, clientResponse) -> {
                    if (clientResponse.getStatusCode().isError()) {
                        String errorBody = clientResponse.bodyTo(String.class);
                        throw new RuntimeException(errorBody);
                    }
                    return Optional.ofNullable(clientResponse.bodyTo(StrAPIEntityResponseDTO.class)).map(f -> f.getData());
                });
    }

    /**
     * Posts the DTO itself, so the fields travel inside its data object. The result is the entity
     * returned under data in the response.
     */
    public Optional<StrAPIEntityDTO> create(String endPoint, StrAPIEntityCreateDTO data) {
        URL finalBase = this.getURL();
        return this
                .restClient
                .method(HttpMethod.POST)
                .uri(builder ->
                        builder.host(finalBase.getHost())
                                .scheme(finalBase.getProtocol())
                                .port(finalBase.getPort())
                                .path(endPoint)
                                .build()
                )
                .headers(f -> f.addAll(this.getStrApiHeaders()))
                .body(data)
                .exchange((request, clientResponse) -> {
                    if (clientResponse.getStatusCode().isError()) {
                        String errorBody = clientResponse.bodyTo(String.class);
                        throw new RuntimeException(errorBody);
                    }
                    return Optional.ofNullable(clientResponse.bodyTo(StrAPIEntityResponseDTO.class))
                            .map(response -> response.data);
                });
    }

    /**
     * Same exchange as create, but sent with PUT to endPoint as given.
     */
    public Optional<StrAPIEntityDTO> update(String endPoint, StrAPIEntityCreateDTO data) {
        URL finalBase = this.getURL();
        return this
                .restClient
                .method(HttpMethod.PUT)
                .uri(builder ->
                        builder.host(finalBase.getHost())
                                .scheme(finalBase.getProtocol())
                                .port(finalBase.getPort())
                                .path(endPoint)
                                .build()
                )
                .headers(f -> f.addAll(this.getStrApiHeaders()))
                .body(data)
                .exchange((request, clientResponse) -> {
                    if (clientResponse.getStatusCode().isError()) {
                        String errorBody = clientResponse.bodyTo(String.class);
                        throw new RuntimeException(errorBody);
                    }
                    return Optional.ofNullable(clientResponse.bodyTo(StrAPIEntityResponseDTO.class))
                            .map(response -> response.data);
                });
    }

    /**
     * Unlike the other lookups, a 404 gives an empty Optional instead of an exception, while other
     * error statuses throw with the body text. A response with null or empty data is also reported
     * as empty, so a present result always holds at least one entity.
     */
    public Optional<StrAPIEntityListResponseDTO> get(String endPoint, MultiValueMap<String, String> finalQueryParam) {
        log.info("Get {}", endPoint);
        URL finalBase = this.getURL();
        return this
                .restClient
                .method(HttpMethod.GET)
                .uri(builder ->
                        builder.host(finalBase.getHost())
                                .scheme(finalBase.getProtocol())
                                .port(finalBase.getPort())
                                .path(endPoint)
                                .queryParams(finalQueryParam)
                                .build()
                )
                .headers(httpHeaders -> httpHeaders.addAll(this.getStrApiHeaders()))
                .exchange((request, clientResponse) -> {
                    if(clientResponse.getStatusCode().isSameCodeAs(HttpStatus.NOT_FOUND)) {
                        return Optional.empty();
                    }
                    if (clientResponse.getStatusCode().isError()) {
                        throw new RuntimeException("Got error: " + clientResponse.getStatusCode().isError() + " " + clientResponse.bodyTo(String.class));
                    }
                    StrAPIEntityListResponseDTO response = clientResponse.bodyTo(StrAPIEntityListResponseDTO.class);
                    if (response == null || response.getData() == null || response.getData().size() < 1) {
                        return Optional.empty();
                    } else {
                        return Optional.of(response);
                    }
                });
    }

    /**
     * Collects every page of a list. If the first page, fetched with the caller's query, is empty,
     * an empty list is returned; if it lacks pagination metadata, the method throws. Pages 2
     * through pageCount are then fetched with the same query plus the page number and, when
     * positive, the first page's page size. With pageCount 3 and pageSize 25 it requests page 2,
     * then page 3, each with pageSize 25. With pageCount 1 the loop does not run. An empty page
     * ends the loop early and what was gathered is returned.
     */
    public List<StrAPIEntityDTO> getAll(String endPoint, MultiValueMap<String, String> finalQueryParam) {
        List<StrAPIEntityDTO> result = new ArrayList<>();
        Optional<StrAPIEntityListResponseDTO> data = this.get(endPoint, finalQueryParam);
        if (data.isEmpty()) {
            return result;
        }
        StrAPIEntityListResponseDTO firstPage = data.get();
        if (firstPage.getMeta() == null || firstPage.getMeta().getPagination() == null) {
            throw new RuntimeException("Unknown pagination " + endPoint);
        }
        result.addAll(data.get().getData());
        for (int i = 2; i <= firstPage.getMeta().getPagination().getPageCount(); i++) {
            // Copying keeps the paging keys out of the caller's query map. put replaces each key
            // rather than adding a second value.
            MultiValueMap<String, String> pagingQuery = new LinkedMultiValueMap<>(finalQueryParam);
            pagingQuery.put("pagination[page]", Collections.singletonList("" + i));
            if (firstPage.getMeta().getPagination().getPageSize() > 0) {
                pagingQuery.put("pagination[pageSize]", Collections.singletonList("" + firstPage.getMeta().getPagination().getPageSize()));
            }
            Optional<StrAPIEntityListResponseDTO> page = this.get(
                    endPoint, pagingQuery
            );
            if (page.isEmpty()) {
                break;
            }
            result.addAll(page.get().getData());
        }
        return result;
    }

    /**
     * Builds query maps in the bracketed filter syntax that the request methods pass through as
     * query parameters. build returns the builder's own map, not a copy.
     */
    public static class Builder {
        MultiValueMap<String, String> query;

        public Builder() {
            this.query = new LinkedMultiValueMap<>();
        }

        /**
         * filter("name", "Cloud") gives filters[name][]=Cloud, the same key createUser uses.
         * Repeating a field replaces its earlier values.
         */
        public Builder filter(String field, String... values) {
            query.put(String.format("filters[%s][]", field), Arrays.asList(values));
            return this;
        }

        /**
         * filterWithOperator("id", "$eq", "5") gives filters[id][$eq]=5. The operator text is
         * inserted as given.
         */
        public Builder filterWithOperator(String field, String oper, String... values) {
            query.put(String.format("filters[%s][%s]", field, oper), Arrays.asList(values));
            return this;
        }

        /**
         * Puts the key exactly as given, for parameters such as pagination[page] that are not
         * filters.
         */
        public Builder raw(String field, String... values) {
            query.put(field, Arrays.asList(values));
            return this;
        }

        public MultiValueMap<String, String> build() {
            return query;
        }
    }
}

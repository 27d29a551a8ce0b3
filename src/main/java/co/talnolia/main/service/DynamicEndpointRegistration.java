/*
 * Registers UserEntityResource's proxy methods as MVC handlers at startup, taking their paths from
 * configuration instead of annotations. Each single-item path gets GET, PUT and DELETE, and each
 * plural path gets GET and POST. The work runs once, through @PostConstruct, after the three
 * collaborators are injected.
 */
package co.talnolia.main.service;

import co.talnolia.main.config.ServiceProperties;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;
import java.security.Principal;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Component
public class DynamicEndpointRegistration {
    private final RequestMappingHandlerMapping handlerMapping;
    private final UserEntityResource userEntityResource;
    private final ServiceProperties serviceProperties;

    /**
     * The qualifier picks the handler mapping bean by name, so these routes join those built from
     * annotated controllers.
     */
    public DynamicEndpointRegistration(
            @Qualifier("requestMappingHandlerMapping") RequestMappingHandlerMapping handlerMapping,
            UserEntityResource userEntityResource, ServiceProperties serviceProperties) {
        this.handlerMapping = handlerMapping;
        this.userEntityResource = userEntityResource;
        this.serviceProperties = serviceProperties;
    }

    @PostConstruct
    public void registerDynamicEndpoints() throws Exception {
        // Each lookup needs the exact parameter types of the target method, so a signature change
        // there throws NoSuchMethodException here and aborts context startup.
        Method getAll = UserEntityResource.class.getMethod("proxySTRAPIEntityGet", HttpServletRequest.class,
                Optional.class, Principal.class);
        Method getOne = UserEntityResource.class.getMethod("proxySTRAPIEntityGetOne", HttpServletRequest.class,
                String.class, Principal.class);
        Method create = UserEntityResource.class.getMethod("proxySTRAPIEntityCreate", HttpServletRequest.class,
                Optional.class, Principal.class);
        Method editOrDelete = UserEntityResource.class.getMethod("proxySTRAPIEntityEdit", HttpServletRequest.class,
                Optional.class, String.class, Principal.class);
        // Single endpoints: GET one, PUT/DELETE; plural endpoints: GET all, POST
        var getOneMethodMapping = RequestMappingInfo
                .paths(serviceProperties.getSingleEnpoints().toArray(new String[0]))
                .methods(RequestMethod.GET)
                .build();

        // A path and verb pair that is already mapped is rejected by registerMapping with an
        // IllegalStateException. For example, listing "/api/a" in both lists maps GET on it twice
        // and stops startup.
        handlerMapping.registerMapping(getOneMethodMapping, userEntityResource, getOne);

        var getAllMethodMapping = RequestMappingInfo
                .paths(serviceProperties.getPluralEndpoints().toArray(new String[0]))
                .methods(RequestMethod.GET)
                .build();

        handlerMapping.registerMapping(getAllMethodMapping, userEntityResource, getAll);

        var editDeleteMethodMapping = RequestMappingInfo
                .paths(serviceProperties.getSingleEnpoints().toArray(new String[0]))
                .methods(RequestMethod.PUT, RequestMethod.DELETE)
                .build();

        // A single mapping covers both PUT and DELETE, and proxySTRAPIEntityEdit tells them apart
        // by the request's method.
        handlerMapping.registerMapping(editDeleteMethodMapping, userEntityResource, editOrDelete);

        var createMethodMapping = RequestMappingInfo
                .paths(serviceProperties.getPluralEndpoints().toArray(new String[0]))
                .methods(RequestMethod.POST)
                .build();

        // Every plural path shares the one create handler, so POST on "/api/a" and on "/api/b"
        // both reach proxySTRAPIEntityCreate.
        handlerMapping.registerMapping(createMethodMapping, userEntityResource, create);
    }

}

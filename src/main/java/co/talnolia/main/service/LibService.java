/*
 * Default Hook: hello returns a fixed greeting, the four before and after hooks do nothing, and
 * isAdmin decides whether UserEntityResource scopes a request to the caller's email.
 */
package co.talnolia.main.service;

import co.talnolia.main.strapi.StrAPIEntityCreateDTO;
import co.talnolia.main.strapi.StrAPIEntityDTO;

import java.security.Principal;

import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Service;

@Service
public class LibService implements Hook {

    public LibService() {
    }

    public String hello() {
        return "Hello from lib";
    }

    /**
     * Because the hooks leave the entity untouched, the email and status set by UserEntityResource
     * are exactly what gets forwarded.
     */
    @Override
    public void hookBeforeCreateResource(String username, String method, String path, StrAPIEntityCreateDTO entity) {
    }

    @Override
    public void hookBeforEditResource(String username, String method, StrAPIEntityCreateDTO entity, String path) {
    }

    @Override
    public void hookAfterCreateResource(String path, StrAPIEntityDTO data) {
    }

    @Override
    public void hookAfterEditResource(String path, StrAPIEntityDTO previousData, StrAPIEntityDTO newData) {
    }

    /**
     * True only for an authenticated caller holding the authority ROLE_ADMIN.
     */
    @Override
    public boolean isAdmin(Principal principal) {
        // A null or non-Authentication principal fails the instanceof test and yields false, so
        // such callers are handled as ordinary users. The authority must equal "ROLE_ADMIN"
        // exactly.
        return principal instanceof Authentication authentication && authentication.isAuthenticated()
                && authentication.getAuthorities().stream().anyMatch(a -> "ROLE_ADMIN".equals(a.getAuthority()));
    }

}

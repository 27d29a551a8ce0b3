package co.talnolia.main.service;

import co.talnolia.main.strapi.StrAPIEntityCreateDTO;
import co.talnolia.main.strapi.StrAPIEntityDTO;

import java.security.Principal;

/**
 * Extension points called around upstream writes. Before-hooks receive the same body object that
 * is then sent, so their changes go upstream. An exception from a before-hook stops the request
 * before anything is sent. An exception from an after-hook comes after the upstream write has
 * already happened.
 */
public interface Hook {

    /**
     * Returned unchanged by GET /api/test.
     */
    public String hello();

    /**
     * This method is called before creating a new resource. It is a hook method
     * where data can be added automatically to the resource to be created eg
     * creator, timestamp etc.
     *
     * @param username The name of the user creating the resource.
     * @param method   The HTTP method used for the request.
     * @param path     The path used for the request.
     * @param entity   The StrAPIEntityCreateDTO object to be created.
     */
    void hookBeforeCreateResource(String username, String method, String path, StrAPIEntityCreateDTO entity)
            throws Exception;

    /**
     * This method is called before editing a resource. It is a hook method
     * where data can be added automatically to the resource to be edited eg
     * editor, timestamp etc.
     *
     * @param username The name of the user editing the resource.
     * @param method   The HTTP method used for the request.
     * @param entity   The StrAPIEntityCreateDTO object to be updated.
     * @param path     The path used for the request.
     */
    void hookBeforEditResource(String username, String method, StrAPIEntityCreateDTO entity, String path)
            throws Exception;

    /**
     * This method is called after creating a new resource.
     *
     * @param path   The path used for the request.
     * @param data   The created StrAPIEntityDTO object.
     */
    void hookAfterCreateResource(String path, StrAPIEntityDTO data) throws Exception;

    /**
     * This method is called after editing a resource.
     * 
     * @param path         The path used for the request.
     * @param previousData The StrAPIEntityDTO object before the update.
     * @param newData      The StrAPIEntityDTO object after the update.
     */
    public void hookAfterEditResource(String path, StrAPIEntityDTO previousData, StrAPIEntityDTO newData)
            throws Exception;

    /**
     * True skips per-user email scoping on reads and leaves the body's email field as sent on
     * create and PUT.
     */
    public boolean isAdmin(Principal principal);

}

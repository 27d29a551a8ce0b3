/*
 * Exposes GET /api/test, which answers with whatever the injected Hook bean's hello() returns, so
 * the response shows which Hook implementation is wired in.
 */
package co.talnolia.main.ecp;

import co.talnolia.main.service.Hook;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class Library {

    private final Hook hook;

    public Library(Hook hook) {
        this.hook = hook;
    }

    @RequestMapping(value = { "/api/test" }, method = RequestMethod.GET)
    public String someLibraryMethod() {
        return hook.hello();
    }
}

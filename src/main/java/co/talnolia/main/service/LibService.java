package co.talnolia.main.service;

import org.springframework.stereotype.Service;

@Service
public class LibService {

    public LibService() {
    }

    /**
     * Fixed text. The class holds no state.
     */
    public String hello() {
        return "Hello from lib";
    }

}

/*
 * Starts the Spring Boot application with ServiceProperties bound from configuration properties;
 * main passes the command-line arguments straight to SpringApplication.run.
 */
package co.talnolia.main;

import co.talnolia.main.config.ServiceProperties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@SpringBootApplication
@EnableConfigurationProperties(ServiceProperties.class)
public class MainApplication {

    public static void main(String[] args) {
        SpringApplication.run(MainApplication.class, args);
    }
}

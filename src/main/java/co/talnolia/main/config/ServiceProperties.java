/*
 * Binds the configuration keys under the "service" prefix into this bean, and with
 * ignoreUnknownFields false an unrecognised key under that prefix fails startup.
 * DynamicEndpointRegistration turns the two endpoint lists into routes, and UserEntityResource
 * cuts the prefix off request URIs before forwarding them.
 */
package co.talnolia.main.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Properties specific to Service.
 * 
 */
@ConfigurationProperties(prefix = "service", ignoreUnknownFields = false)
public class ServiceProperties {

    /**
     * Created eagerly and final, so nested "liquibase" keys bind into this instance through its
     * setters instead of replacing it.
     */
    private final Liquibase liquibase = new Liquibase();

    // jhipster-needle-application-properties-property
    private String strapiEndpoint;
    private String strapiKey;
    private List<String> pluralEndpoints;
    /**
     * The key that binds here follows the accessor names as spelled, so renaming the getter and
     * setter changes which key fills it.
     */
    private List<String> singleEnpoints;
    private String prefix;
    private String zoneId;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public List<String> getPluralEndpoints() {
        return pluralEndpoints;
    }

    public void setPluralEndpoints(List<String> pluralEndpoints) {
        this.pluralEndpoints = pluralEndpoints;
    }

    public List<String> getSingleEnpoints() {
        return singleEnpoints;
    }

    public void setSingleEnpoints(List<String> singleEnpoints) {
        this.singleEnpoints = singleEnpoints;
    }

    public String getZoneId() {
        // Returns the offset "+07:00" only when the key was never set.
        return zoneId == null ? "+07:00" : zoneId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    // jhipster-needle-application-properties-property-getter
    // jhipster-needle-application-properties-property-class

    public void setStrapiEndpoint(String endpoint) {
        this.strapiEndpoint = endpoint;
    }

    public String getStrapiEndpoint() {
        return this.strapiEndpoint;
    }

    public void setStrapiKey(String key) {
        this.strapiKey = key;
    }

    public String getStrapiKey() {
        return this.strapiKey;
    }

    public Liquibase getLiquibase() {
        return liquibase;
    }

    public static class Liquibase {

        private Boolean asyncStart;

        public Boolean getAsyncStart() {
            return asyncStart;
        }

        public void setAsyncStart(Boolean asyncStart) {
            this.asyncStart = asyncStart;
        }
    }
}

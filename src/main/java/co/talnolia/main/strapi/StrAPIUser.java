package co.talnolia.main.strapi;

/**
 * A user of the users endpoint, read as a bare JSON object (not wrapped in "data").
 */
public class StrAPIUser {
    public int id;
    public String username;
    public String email;
    public String sid;

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getSid() {
        return sid;
    }
}

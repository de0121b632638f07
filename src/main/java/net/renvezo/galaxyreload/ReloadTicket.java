/*
 * Holds the four values of one reload request and writes them, with a fixed protocol key, as a
 * Properties record of strings.
 */
package net.renvezo.galaxyreload;

import java.util.Properties;

/**
 * One reload request. Its properties are the request and cancel records that SystemUI reads; the
 * result record is matched on the nonce.
 */
public record ReloadTicket(int boot, int user, long uptime, String nonce) {
    public Properties properties() {
        Properties properties = new Properties();
        // A null nonce makes setProperty throw NullPointerException, since Properties is a
        // Hashtable.
        properties.setProperty("protocol", "2");
        properties.setProperty("boot", Integer.toString(boot));
        properties.setProperty("user", Integer.toString(user));
        properties.setProperty("uptime", Long.toString(uptime));
        properties.setProperty("nonce", nonce);
        return properties;
    }
}

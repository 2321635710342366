/*
 * Settings read by TrackingSdk: appId is logged at start, and debugMode turns on logging.
 */
package tracking;

public class TrackingConfig {
    public String appId;
    public boolean debugMode;
}

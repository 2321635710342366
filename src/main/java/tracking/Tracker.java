package tracking;

/** Takes user properties for the tracking backend; type tells how the backend keeps the value. */
public interface Tracker {
    void setUserProperty(String key, String value, int type);
}

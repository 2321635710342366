package useragent;

/** Gives the user agent string that a heartbeat is stored under. */
public interface UserAgentSource {
    String getUserAgent();
}

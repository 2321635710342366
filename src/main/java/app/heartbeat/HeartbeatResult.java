package app.heartbeat;

import java.util.List;

/** The days (yyyy-MM-dd, UTC) on which one user agent sent a heartbeat. */
public final class HeartbeatResult {
    private final String userAgent;
    private final List<String> usedDates;

    HeartbeatResult(String userAgent, List<String> usedDates) {
        this.userAgent = userAgent;
        this.usedDates = usedDates;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public List<String> getUsedDates() {
        return usedDates;
    }
}

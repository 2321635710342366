package app.consent;

/**
 * Whether GDPR applies, as the SDK reported it.
 */
public class ConsentState {
    private volatile ConsentStatus status = ConsentStatus.UNKNOWN;

    public ConsentStatus getStatus() { return status; }
    public void setStatus(ConsentStatus status) { this.status = status; }
}

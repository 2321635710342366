package app.sdk;

/**
 * Told once when the mediation SDK has started.
 */
public interface InitializationListener {
    void onInitializationComplete();
}

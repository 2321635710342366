/*
 * Keeps one lazily created instance that picks an AdRequestHandler from the order string in
 * UserValuePreferences and caches it.
 */
package ads.mediation;

public class DisplayModeManager {

    public static DisplayModeManager instance;
    public AdRequestHandler strategy = null;

    public static synchronized DisplayModeManager getInstance() {
        if (instance == null) {
            instance = new DisplayModeManager();
        }
        return instance;
    }

    public AdRequestHandler getStrategy() {
        if (strategy != null) {
            return strategy;
        }
        // "summary", "quantity" and "duration" map to three providers; any other value leaves
        // strategy null, so the choice is tried again on the next call.
        switch (UserValuePreferences.getInstance().getOrder()) {
            case "summary":
                strategy = new EcpmSummaryProvider();
                break;
            case "quantity":
                strategy = new EcpmSegmentProvider();
                break;
            case "duration":
                strategy = new UserValueManager();
                break;
        }
        return strategy;
    }
}

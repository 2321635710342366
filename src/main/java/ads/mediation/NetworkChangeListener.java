/*
 * Callback taking one connectivity flag; BaseAdLoader's listener acts on it.
 */
package ads.mediation;

public interface NetworkChangeListener {
    void onNetworkChanged(boolean connected);
}

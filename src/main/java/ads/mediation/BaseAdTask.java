/*
 * Adds start, finish and failure callbacks, the last with a message, that subclasses must
 * implement.
 */
package ads.mediation;

public abstract class BaseAdTask extends AdControllerBase {

    public abstract void onFailure(String str);

    public abstract void onStart();

    public abstract void onFinish();
}

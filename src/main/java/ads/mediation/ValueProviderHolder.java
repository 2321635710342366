/*
 * Wraps a BaseAdLoader as an EventListener, fixed at construction.
 */
package ads.mediation;

public final class ValueProviderHolder implements EventListener {

    public final BaseAdLoader provider;

    public ValueProviderHolder(BaseAdLoader provider) {
        this.provider = provider;
    }
}

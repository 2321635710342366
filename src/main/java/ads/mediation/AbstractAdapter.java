/*
 * Declares an abstract subtype of AdControllerBase that adds no members.
 */
package ads.mediation;

public abstract class AbstractAdapter extends AdControllerBase {
}

package ads.mediation;

/**
 * Applies parsed restriction rules. The rule model (BaseModel) carries no rules yet, so nothing is
 * applied.
 */
public class AdRestrictRules {
    public static void apply(BaseModel model) {
    }
}

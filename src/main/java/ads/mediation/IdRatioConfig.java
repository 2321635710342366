/*
 * Pairs an id string with a float ratio; for id a and ratio 0.5, toString prints
 * IdRatioConfig{id='a', ratio=0.5}.
 */
package ads.mediation;

public class IdRatioConfig {
    public String id;
    public float ratio;

    public IdRatioConfig(String id, float ratio) {
        this.id = id;
        this.ratio = ratio;
    }

    public String getId() {
        return id;
    }

    public float getRatio() {
        return ratio;
    }

    @Override
    public String toString() {
        return "IdRatioConfig{" +
                "id='" + id + '\'' +
                ", ratio=" + ratio +
                '}';
    }
}

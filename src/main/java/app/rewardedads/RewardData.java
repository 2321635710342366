/*
 * Mutable holder for a reward's amount, type and label. Until they are set, amount is 0 and both
 * strings are null.
 */
package app.rewardedads;

/**
 * A reward as the network reports it.
 */
public class RewardData {
    private int amount;
    private String type;
    private String label;

    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
}

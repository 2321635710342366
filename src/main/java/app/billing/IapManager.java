/*
 * Base class for store-specific purchase managers. It reads the configured item ids from Sugar and
 * splits them into in-app and subscription ids by Sugar's item type, while subclasses supply
 * prices, titles and the purchase calls.
 */
package app.billing;

import com.teltano.sugar.Sugar;

import java.util.ArrayList;

public abstract class IapManager {
    private String[] itemIds;

    public abstract String getPriceCurrency(String itemId);

    public abstract long getPriceMicros(String itemId);

    public abstract String getPrice(String itemId);

    public abstract String getProductTitle(String itemId);

    /** The store's price text, in the player's currency and format. */
    public String getLocalizedString(String itemId) {
        return this.getPrice(itemId);
    }

    /**
     * Returns micros, the same value as getPriceMicros.
     */
    public long getPriceAmount(String itemId) {
        return this.getPriceMicros(itemId);
    }

    /**
     * Every id that is not a subscription, so ids of any type other than 2 land here.
     */
    public ArrayList getInAppItems() {
        ArrayList<String> items = new ArrayList<String>();
        for (String id : this.getItemIds()) {
            if (this.isSubscription(id)) continue;
            items.add(id);
        }
        return items;
    }

    /**
     * Fetched from Sugar on first use and cached; a null answer is replaced by an empty array, so
     * callers can always iterate.
     */
    protected String[] getItemIds() {
        if (this.itemIds == null) {
            this.itemIds = Sugar.getIapItems();
        }
        if (this.itemIds == null) {
            this.itemIds = new String[0];
        }
        return this.itemIds;
    }

    public ArrayList getSubscriptionItems() {
        ArrayList<String> items = new ArrayList<String>();
        for (String id : this.getItemIds()) {
            if (this.isSubscription(id)) {
                items.add(id);
            }
        }
        return items;
    }

    public abstract void purchase(String itemId);

    public abstract void consume(String itemId);

    public abstract void restore();

    public abstract void openSubscriptionManagement();

    /**
     * Type 0 marks in-app items and type 2 marks subscriptions; other types satisfy neither check.
     */
    public boolean isInApp(String itemId) {
        return Sugar.getIapItemType(itemId) == 0;
    }

    public boolean isSubscription(String itemId) {
        return Sugar.getIapItemType(itemId) == 2;
    }
}

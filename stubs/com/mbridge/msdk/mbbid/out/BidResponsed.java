// Stand-in for the Mintegral Android SDK (com.mbridge.msdk), not on Maven Central: called members only.
package com.mbridge.msdk.mbbid.out;

import android.content.Context;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A bid: price and token; win and loss notices are recorded in notices. */
public class BidResponsed {
    public static final List<String> notices = new CopyOnWriteArrayList<>();
    private final String price, bidToken;
    public BidResponsed(String price, String bidToken) { this.price = price; this.bidToken = bidToken; }
    public String getPrice() { return price; }
    public String getBidToken() { return bidToken; }
    public void sendWinNotice(Context context) { notices.add("win:" + bidToken); }
    public void sendLossNotice(Context context, BidLossCode code) { notices.add("loss:" + bidToken); }
}

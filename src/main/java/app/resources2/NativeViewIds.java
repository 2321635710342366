package app.resources2;

import com.blockpuzzle.wood.jewel.jigsaw.game.R;

/**
 * The asset view ids of the native ad layouts (LayoutIds) that the Google adapters fill.
 */
public final class NativeViewIds {
    public static final int headline = R.id.adHeadline;
    public static final int body = R.id.adBody;
    public static final int advertiser = R.id.advertiser;
    public static final int icon = R.id.adImageIcon;
    public static final int mediaContent = R.id.ad_image;
    public static final int starRating = R.id.adImageStars;
    public static final int options = R.id.ad_options;
    public static final int callToAction = R.id.callToActionButton;

    private NativeViewIds() {}
}

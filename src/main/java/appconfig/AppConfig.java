package appconfig;

import android.content.Context;

import com.blockpuzzle.wood.jewel.jigsaw.game.R;

public class AppConfig {
    /** The Firebase app id from the resources; "" means Firebase is off. */
    public static String getFirebaseAppId(Context context) {
        return context.getString(R.string.google_app_id);
    }
}

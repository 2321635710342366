// Stand-in for the Facebook SDK (com.facebook.share.widget.ShareDialog). The Facebook app is not
// here, so the dialog cannot open and the content is only logged.
package com.facebook.share.widget;

import android.app.Activity;
import android.util.Log;

import com.facebook.share.model.ShareContent;

public class ShareDialog {
    public static void show(Activity activity, ShareContent content) {
        Log.d("ShareDialog", "cannot show " + content.getClass().getSimpleName());
    }
}

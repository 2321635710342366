// Stand-in for the Facebook SDK (com.facebook.share.widget.ShareDialog). The Facebook app is not
// here, so no dialog opens: each content shown is recorded in shown, newest last.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareContent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ShareDialog {
    /** What the dialog was given, one entry a show. */
    public static final List<ShareContent> shown = new CopyOnWriteArrayList<>();

    public static void show(Activity activity, ShareContent content) {
        shown.add(content);
    }
}

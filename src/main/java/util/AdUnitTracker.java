package util;

import com.google.android.gms.tasks.OnSuccessListener;
import com.teltano.sugar.SugarActivity;

import tracking.Tracker;

/** Binds the Firebase app instance id to the activity and the tracker once Firebase answers. */
public class AdUnitTracker implements OnSuccessListener<String> {
    private final SugarActivity activity;
    private final Tracker tracker;

    public AdUnitTracker(SugarActivity activity, Tracker tracker) {
        this.activity = activity;
        this.tracker = tracker;
    }

    @Override
    public void onSuccess(String id) {
        SugarActivity.bindFirebaseId(activity, tracker, id);
    }
}

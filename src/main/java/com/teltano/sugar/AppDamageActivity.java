package com.teltano.sugar;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.blockpuzzle.wood.jewel.jigsaw.game.R;

/** Shown instead of the game when its native libraries failed to load. */
public class AppDamageActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText(R.string.app_damaged);
        setContentView(message);
    }
}

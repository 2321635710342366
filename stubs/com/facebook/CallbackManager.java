// Stand-in for the Facebook SDK (com.facebook.CallbackManager): hands activity results to the
// login manager. With no Facebook app here, no result is ever Facebook's.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}

// Stand-in for cocos2d-x's GL view (org.cocos2dx.lib.Cocos2dxGLSurfaceView): a GLSurfaceView with no
// renderer, keeping the engine's multi-touch switch.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private static boolean multipleTouchEnabled = true;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    public static void setMultipleTouchEnabled(boolean enabled) {
        multipleTouchEnabled = enabled;
    }
}

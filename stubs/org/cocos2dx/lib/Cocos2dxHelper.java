// Stand-in for cocos2d-x's helper (org.cocos2dx.lib.Cocos2dxHelper): the engine's writable folder is
// the app's files directory.
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    public static String getCocos2dxWritablePath() {
        return Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath();
    }
}

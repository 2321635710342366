// Stand-in for the AppLovin internal core object that the app reaches by reflection
// (MaxSdkAdapter.disableCoreSdkFlag: field coreSdk, D().a(boolean)).
package com.applovin.impl.sdk;

public class j {
    public static class Flag {
        public boolean value = true;
        public void a(boolean v) { value = v; }
    }

    private final Flag flag = new Flag();

    public Flag D() { return flag; }
}

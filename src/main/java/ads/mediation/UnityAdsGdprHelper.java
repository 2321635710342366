/*
 * Forwards GDPR consent to an optional adapter class, located by name at runtime, through a lazily
 * created singleton. The constructor resolves the class once. applyGdprConsent then reads the
 * class's static INSTANCE field and invokes setUnityAdsGdprConsent on it, and returns early when
 * the class was not found.
 */
package ads.mediation;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Optional helper that forwards GDPR consent to the Unity Ads adapter via reflection.
 * When the adapter class is absent, {@link #applyGdprConsent} does nothing.
 */
public class UnityAdsGdprHelper {
    public Class gdprClass;
    public static volatile UnityAdsGdprHelper instance = null;
    public UnityAdsGdprHelper() {
        try {
            gdprClass = Class.forName("com.prilaren.unity.adapter.OxUnitAdsGdprUtil");
        } catch (ClassNotFoundException e) {
            AdLog.d2("OxTAPlugin not found");
        }
    }
    public static UnityAdsGdprHelper getInstance() {
        if (instance == null) {
            synchronized (UnityAdsGdprHelper.class) {
                if (instance == null) {
                    instance = new UnityAdsGdprHelper();
                }
            }
        }
        return instance;
    }

    public void applyGdprConsent(Context c, boolean hasConsent) {
        if (gdprClass == null) {
            return;
        }

        try {
            Field instanceField = gdprClass.getField("INSTANCE");
            // Passing null works only because INSTANCE is read as a static field.
            Object instance = instanceField.get(null);
            Method consentMethod = gdprClass.getDeclaredMethod("setUnityAdsGdprConsent", Context.class);
            consentMethod.invoke(instance, c);
        } catch (NoSuchFieldException | NoSuchMethodException | IllegalAccessException |
                 InvocationTargetException e) {
            // Reflection failures are logged, not rethrown, so a missing field or method never
            // reaches the caller as an exception.
            AdLog.e2("Internal error in OxUnityClass:" + e);
        }
    }
}

// Stand-in for com.google.android.gms.ads.AdValue.
package com.google.android.gms.ads;

public final class AdValue {
    public @interface PrecisionType {
        int UNKNOWN = 0, ESTIMATED = 1, PUBLISHER_PROVIDED = 2, PRECISE = 3;
    }

    private final int precisionType;
    private final long valueMicros;

    /**
     * Drops the currency code, which the SDK keeps in getCurrencyCode.
     */
    private AdValue(int precisionType, String currencyCode, long valueMicros) {
        this.precisionType = precisionType;
        this.valueMicros = valueMicros;
    }

    public static AdValue zza(int precisionType, String currencyCode, long valueMicros) {
        return new AdValue(precisionType, currencyCode, valueMicros);
    }

    public int getPrecisionType() { return precisionType; }
    public long getValueMicros() { return valueMicros; }
}

package ads.core;

/**
 * Holds a {@link SdkHelper} instance.
 */
public final class ObjectHolder {

    /**
     * Created together with the holder. The final field is never reassigned.
     */
    public final SdkHelper helper = new SdkHelper();
}

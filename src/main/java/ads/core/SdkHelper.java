package ads.core;

/**
 * The helper that {@link ObjectHolder} creates and holds; nothing in the app calls a member of it.
 */
public final class SdkHelper {
}

/*
 * Declares one callback, onFetched, with no arguments and no result.
 */
package util;

public interface RemoteConfigListener {
    void onFetched();
}

/*
 * Holds the one Ktor logger named for the UserAgent client plugin, built once at class load; a()
 * returns it.
 */
package dd;

import io.ktor.util.logging.KtorSimpleLoggerJvmKt;

import org.slf4j.Logger;

public abstract class e0_2 {
    private static final Logger a = KtorSimpleLoggerJvmKt.KtorSimpleLogger("io.ktor.client.plugins.UserAgent");

    public static final Logger a() {
        return a;
    }
}

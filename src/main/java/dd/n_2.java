/*
 * Holds the one Ktor logger named for the HttpPlainText client plugin, built once when the class
 * loads; a() returns it.
 */
package dd;

import io.ktor.util.logging.KtorSimpleLoggerJvmKt;

import org.slf4j.Logger;

public abstract class n_2 {
    private static final Logger a = KtorSimpleLoggerJvmKt.KtorSimpleLogger("io.ktor.client.plugins.HttpPlainText");

    public static final Logger a() {
        return a;
    }
}

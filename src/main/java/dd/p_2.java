/*
 * Keeps shared values for the HttpRedirect client plugin: a set holding GET and HEAD, a logger,
 * and a redirect-status test. All three are built or computed from Ktor's HttpMethod and
 * HttpStatusCode companions. c() is the public entry and delegates to d(), which is true only for
 * 301, 302, 303, 307 and 308.
 */
package dd;

import io.ktor.http.HttpMethod;
import io.ktor.http.HttpStatusCode;
import io.ktor.util.logging.KtorSimpleLoggerJvmKt;

import java.util.Set;

import kotlin.collections.SetsKt;

import org.slf4j.Logger;

public abstract class p_2 {
    private static final Set a;
    private static final Logger b;

    static {
        HttpMethod.Companion companion = HttpMethod.Companion;
        // Built from the two values the HttpMethod companion supplies and fixed for the life of the
        // class.
        a = SetsKt.setOf(new HttpMethod[]{companion.getGet(), companion.getHead()});
        b = KtorSimpleLoggerJvmKt.KtorSimpleLogger("io.ktor.client.plugins.HttpRedirect");
    }

    public static final Set a() {
        return a;
    }

    public static final Logger b() {
        return b;
    }

    /**
     * Public entry for the redirect-status test.
     */
    public static final boolean c(HttpStatusCode status) {
        return d(status);
    }

    /**
     * Compares integer values rather than HttpStatusCode objects, so a matching code with any
     * description counts; 303 See Other gives true, 304 gives false.
     */
    private static final boolean d(HttpStatusCode status) {
        int value = status.getValue();
        HttpStatusCode.Companion companion = HttpStatusCode.Companion;
        return value == companion.getMovedPermanently().getValue() || value == companion.getFound().getValue() || value == companion.getTemporaryRedirect().getValue() || value == companion.getPermanentRedirect().getValue() || value == companion.getSeeOther().getValue();
    }
}

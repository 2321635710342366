/*
 * Declares getKey returning an AttributeKey, plus methods taking a value with an HttpClient and a
 * Function1 block.
 */
package dd;

import io.ktor.client.HttpClient;
import io.ktor.util.AttributeKey;

import kotlin.jvm.functions.Function1;

public interface k_2 {
    void a(Object value, HttpClient target);

    Object b(Function1 block);

    AttributeKey getKey();
}

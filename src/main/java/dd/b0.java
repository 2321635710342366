/*
 * Declares one method taking a Ktor HttpRequestBuilder and a coroutine Continuation, returning
 * Object.
 */
package dd;

import io.ktor.client.request.HttpRequestBuilder;

import kotlin.coroutines.Continuation;

public interface b0 {
    Object a(HttpRequestBuilder input, Continuation continuation);
}

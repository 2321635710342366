// Stand-in for DivKit's Disposable (com.yandex.div.core.Disposable); DivKit, a UI renderer, is
// not served: the handle that a variable subscription returns.
package com.yandex.div.core;

public interface Disposable {
}

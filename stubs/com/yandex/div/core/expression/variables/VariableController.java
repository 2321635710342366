// Stand-in for DivKit's VariableController (com.yandex.div.core.expression.variables); DivKit, a
// UI renderer, is not served: only the subscription call that the app makes.
package com.yandex.div.core.expression.variables;

import com.yandex.div.core.Disposable;

import java.util.List;

import kotlin.jvm.functions.Function1;

public interface VariableController {
    Disposable subscribeToVariablesChange(List names, boolean invokeChangeOnSubscription, Function1 observer);
}

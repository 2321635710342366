/*
 * Two static helpers over VariableController: one returns the variables for a controller, and one
 * fills in a default argument before subscribing to variable changes through that controller.
 */
package app.div.expression;

import com.yandex.div.core.Disposable;
import com.yandex.div.core.expression.variables.VariableController;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public abstract class ExpressionVariablesKt {
    /**
     * Default implementation: returns an empty list.
     */
    public static List getVariables(VariableController variableController) {
        return CollectionsKt.emptyList();
    }

    /**
     * Follows Kotlin's default-argument bridge pattern: a non-null marker throws, and bit 2 of
     * mask replaces the flag argument with false; for example, mask 2 subscribes with false and
     * mask 0 keeps the caller's flag.
     */
    public static Disposable subscribeToVariables$default(VariableController variableController, List list, boolean flag, Function1 callback, int mask, Object marker) {
        if (marker != null) {
            throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: subscribeToVariablesChange");
        }
        if ((mask & 2) != 0) {
            flag = false;
        }
        return variableController.subscribeToVariablesChange(list, flag, callback);
    }
}

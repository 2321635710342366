/*
 * Calls the Kotlin default-argument bridge of subscribeToVariables on a lambda VariableController
 * that records the invokeNow flag it receives and returns a fixed Disposable.
 */
package app.div.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.yandex.div.core.Disposable;
import com.yandex.div.core.expression.variables.VariableController;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.Test;

public class ExpressionVariablesTest {
    @Test
    public void anOmittedFlagSubscribesWithoutAnImmediateChangeAndAMarkerIsRejected() {
        List<Boolean> flags = new ArrayList<>();
        Disposable handle = new Disposable() {};
        VariableController controller = (names, invokeNow, observer) -> {
            flags.add(invokeNow);
            return handle;
        };
        Function1 observer = variable -> Unit.INSTANCE;
        List<String> names = List.of("score");

        // Mask 2 marks the flag as omitted, so its default false replaces the true passed here;
        // mask 0 passes true through, giving flags [false, true].
        assertSame(handle, ExpressionVariablesKt.subscribeToVariables$default(controller, names, true, observer, 2, null));
        assertSame(handle, ExpressionVariablesKt.subscribeToVariables$default(controller, names, true, observer, 0, null));
        assertEquals(List.of(false, true), flags);
        // A non-null last argument makes the bridge throw, as Kotlin's default-argument bridges do
        // when given one.
        assertThrows(UnsupportedOperationException.class,
                () -> ExpressionVariablesKt.subscribeToVariables$default(controller, names, true, observer, 0, new Object()));
        assertTrue(ExpressionVariablesKt.getVariables(controller).isEmpty());
    }
}

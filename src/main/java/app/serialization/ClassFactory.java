/*
 * Contract for creating an object from a KClass and a List.
 */
package app.serialization;

import java.util.List;

import kotlin.reflect.KClass;

public interface ClassFactory {
    Object create(KClass kClass, List list);
}

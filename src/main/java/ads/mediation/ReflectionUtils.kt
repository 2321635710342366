/*
 * Calls methods by name through reflection. It looks in a class's declared methods and then in
 * each superclass, makes the method accessible, and returns its result. Null covers a mismatch
 * between the type and value arrays, a method that is not found, and a method that returns null or
 * nothing. Exceptions thrown by invoke reach the caller.
 */
package ads.mediation

import java.lang.reflect.Method

object ReflectionUtils {
    fun invokeStaticMethod(kClass: Class<*>, name: String): Any? {
        return invokeStaticMethodWithArgs(kClass, name, arrayOf(), arrayOf())
    }

    fun invokeStaticMethodWithArgs(
        kClass: Class<*>,
        name: String,
        paramTypes: Array<Class<*>>,
        paramValue: Array<Any?>
    ): Any? {
        // Arrays of different lengths return null before any lookup.
        if (paramTypes.size != paramValue.size) {
            return null
        }

        val method = findDeclaredMethod(kClass, name, paramTypes)
        if (method != null) {
            method.isAccessible = true
            // The Class object is passed as the receiver, which reflection ignores when the method
            // is static.
            val result = method.invoke(kClass, *paramValue)

            if (result != null) {
                return result
            }
        }

        return null
    }

    fun invokeMethod(
        obj: Any,
        name: String,
        paramTypes: Array<Class<*>>,
        paramValue: Array<Any?>
    ): Any? {
        if (paramTypes.size != paramValue.size) {
            return null
        }
        val method = findDeclaredMethod(obj.javaClass, name, paramTypes)
        if (method != null) {
            method.isAccessible = true
            val result = method.invoke(obj, *paramValue)

            if (result != null) {
                return result
            }
        }

        return null
    }

    private fun findDeclaredMethod(
        kClass: Class<*>,
        methodName: String,
        argsType: Array<Class<*>>
    ): Method? {
        return try {
            // getDeclaredMethod matches exact parameter types, non-public methods included. On a
            // miss, the search recurses upward until a class with no superclass ends it with null.
            kClass.getDeclaredMethod(methodName, *argsType)
        } catch (nsme: NoSuchMethodException) {
            val superClass = kClass.superclass ?: return null
            findDeclaredMethod(superClass, methodName, argsType)
        }
    }
}

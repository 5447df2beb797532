/* Stand-in for the platform's API, which no registry serves: see README, "stubs/". */
package kd.bos.orm.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;

public class ReflectionUtils {

    public static void makeAccessible(Method method) {
        method.setAccessible(true);
    }

    /**
     * Invokes the method; an exception of the target is rethrown as it is when unchecked, else
     * wrapped in an UndeclaredThrowableException.
     */
    public static Object invokeMethod(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getTargetException();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new UndeclaredThrowableException(cause);
        }
    }
}

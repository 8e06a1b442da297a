/*
 * Copies non-empty property values from one object onto another of a compatible class by pairing
 * each getter with its setter through reflection.
 */
package com.norlavik.foundation.utility;

import java.lang.reflect.Method;

import lombok.NonNull;
import lombok.SneakyThrows;

public class ObjectUtils {
    /**
     * request must be of source's class or a subclass, otherwise nothing changes. Only public
     * getters declared on source's own class are used. A null, empty string, empty collection, map
     * or array value never overwrites, so a field cannot be cleared this way. A getter with no
     * matching setter of the same type throws NoSuchMethodException.
     */
    @SneakyThrows
    public static void merge(@NonNull Object source, @NonNull Object request) {
        if (!source.getClass().isAssignableFrom(request.getClass())) {
            return;
        }
        Method[] methods = source.getClass().getMethods();
        for (Method fromMethod : methods) {
            if (fromMethod.getDeclaringClass().equals(source.getClass()) && fromMethod.getName().startsWith("get")) {
                String fromName = fromMethod.getName();
                // Only the leading "get" becomes "set", so getTarget maps to setTarget.
                String toName = "set" + fromName.substring(3);
                Method toMethod = source.getClass().getMethod(toName, fromMethod.getReturnType());
                Object value = fromMethod.invoke(request, (Object[]) null);
                if (!org.springframework.util.ObjectUtils.isEmpty(value)) {
                    toMethod.invoke(source, value);
                }
            }
        }
    }
}

package com.ximalaya.thrift.util;

import org.apache.thrift.TProcessor;

public final class ThriftExtUtils {
    private ThriftExtUtils() {
    }

    // Finds the first implemented interface named "Iface" that is nested in a generated service class.
    public static Class<?> getIfaceClass(Class<?> implClass) {
        Class<?>[] interfaces = implClass.getInterfaces();
        Class<?> ifaceClass = null;
        for (Class<?> clazz : interfaces) {
            if (clazz.getSimpleName().equals("Iface")) {
                Class<?> declaringClass = clazz.getDeclaringClass();
                // A top-level interface named Iface is skipped, so any result can be passed to
                // getServiceClass.
                if (declaringClass != null) {
                    ifaceClass = clazz;
                    break;
                }

            }

        }
        return ifaceClass;
    }

    /**
     * Returns null when the interface is not nested in another class.
     */
    public static Class<?> getServiceClass(Class<?> ifaceInterface) {
        return ifaceInterface.getDeclaringClass();
    }

    // Returns the nested class of the service that directly implements TProcessor, or null if none.
    @SuppressWarnings("unchecked")
    public static Class<TProcessor> getProcessorClass(Class<?> serviceClazz) {
        // getDeclaredClasses has no fixed order, so with several processor classes the one
        // returned is not fixed.
        for (Class<?> declaredClass : serviceClazz.getDeclaredClasses()) {
            for (Class<?> interfaceClass : declaredClass.getInterfaces()) {
                if (interfaceClass == TProcessor.class) {
                    return (Class<TProcessor>) declaredClass;
                }
            }
        }
        return null;
    }

}

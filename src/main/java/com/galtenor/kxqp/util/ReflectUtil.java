package com.galtenor.kxqp.util;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtil {
    /**
     * Used by every class lookup here; when null, Class.forName falls back to the bootstrap
     * loader.
     */
    public static ClassLoader classLoader;
    private static String logTag = "Reflecting";

    /**
     * load class
     *
     * @param className full with package name
     */

    public static Class loadClass(String className) {
        Class c;
        try {
            // Passing false loads the class without running its static initializers.
            c = Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            c = null;
            logException(e);
            Log.d(logTag, className);
        }
        return c;
    }

    /**
     * 动态创建对象
     *
     * @param c              <p>构造函数唯一参数的参数类型</p>
     * @param parameterValue <p>构造函数唯一参数的参数值</p>
     * @param className      <p>要创建对象的类名</p>
     */
    public static Object newInstance2(Class c, Object parameterValue,
                                      String className) {
        return newInstanceWithArgs(
                new Class[]{c},
                new Object[]{parameterValue},
                className);
    }

    /**
     * invoke static method with one parameter
     *
     * @param c              parameter type
     * @param parameterValue true parameters
     * @param methodName     method name
     * @param declaringClass class declaring the method
     */

    public static Object invokeStaticMethod(Class c, Object parameterValue,
                                            String methodName, Class declaringClass) {
        return invokeStaticMethodWithArgs(
                new Class[]{c},
                new Object[]{parameterValue},
                methodName,
                declaringClass
        );
    }

    /**
     * Dynamic invocation of the method
     *
     * @param parameterClass parameter type
     * @param parameterValue true parameters
     * @param methodName     method name
     * @param object         the object to operation
     */

    public static Object invokeMethod(Class parameterClass, Object parameterValue,
                                      String methodName, Object object) {
        return invokeMethodWithArgs(
                new Class[]{parameterClass},
                new Object[]{parameterValue},
                methodName,
                object
        );

    }

    /**
     * create object
     *
     * @param cArg                   constructor parameter types
     * @param obArg                  true parameters
     * @param className              the class name
     */

    public static Object newInstanceWithArgs(Class[] cArg, Object[] obArg,
                                             String className) {
        Object o = null;
        Log.d(logTag, "share className = " + className);
        try {
            // Any failure is logged and yields null.
            Class cls = Class.forName(className, false, classLoader);
            Constructor constructor = cls.getDeclaredConstructor(cArg);
            o = constructor.newInstance(obArg);
        } catch (Exception e) {
            e.printStackTrace();
            logException(e);
        }

        return o;
    }

    /**
     * invoke static method
     *
     * @param cArg                   Class object parameters class
     * @param obArg                  Class object real parameters
     * @param methodName             method name
     * @param declaringClass         class declaring the method
     */

    public static Object invokeStaticMethodWithArgs(Class[] cArg, Object[] obArg,
                                                    String methodName, Class declaringClass) {
        Object obj = null;
        try {
            Class cls = declaringClass;
            Method method = null;
            try {
                // getMethod finds only public methods, inherited ones included.
                method = cls.getMethod(methodName, cArg);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
                logException(e);
                return obj;
            }
            // A failed method lookup has already returned null above, so method is set here.
            obj = method.invoke(cls, obArg);

        } catch (IllegalAccessException e) {
            logException(e);
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            logException(e);
        }

        return obj;
    }

    /**
     * to dynamic invocation method
     *
     * @param cArg         Class array
     * @param obArg        the argument object of the method
     * @param methodName   the method
     * @param target       the object instance
     */

    public static Object invokeMethodWithArgs(Class[] cArg, Object[] obArg, String methodName, Object target) {
        // Failures return null, which cannot be told apart from a method that really returns null
        // or is void.
        try {
            Class cls = target.getClass();
            Method method = cls.getMethod(methodName, cArg);
            return method.invoke(target, obArg);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void logException(Exception e) {
        Log.e(logTag + "  getMessage", e.getMessage() + " ");
        Log.e(logTag + "   getCause", e.getCause() + " ");
        Log.e(logTag + "   getLocalizedMessage", e.getLocalizedMessage() + " ");
    }
}

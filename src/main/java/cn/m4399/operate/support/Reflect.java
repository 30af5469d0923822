package cn.m4399.operate.support;

import java.lang.reflect.Constructor;

/**
 * Creates objects through their no-argument constructor, private or nested ones too.
 */
public class Reflect {

    /**
     * Returns null for a null class or when the object cannot be created.
     */
    public static <T> T newInstance(Class<T> clazz) {
        if (clazz == null) {
            return null;
        }
        try {
            final Constructor<T> constructor = clazz.getDeclaredConstructor();
            // Lets private constructors, and those of private nested classes, run.
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (Exception e) {
            // Also reached for a missing no-argument constructor, an abstract class or a
            // constructor that throws.
            AlContext.supportLog.e("Create {0} failed: {1}", clazz.getName(), e);
            return null;
        }
    }

    /**
     * Returns null when the class is missing, is not a type, or cannot be created.
     */
    public static <T> T newInstance(String className, Class<T> type) {
        try {
            // asSubclass throws for a class of another type and forName throws on a null name;
            // both end in the catch.
            return newInstance(Class.forName(className).asSubclass(type));
        } catch (Exception e) {
            AlContext.supportLog.e("Create {0} failed: {1}", className, e);
            return null;
        }
    }
}

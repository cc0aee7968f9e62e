/*
 * Reports whether a class of the given fully qualified name can be loaded, returning false on
 * ClassNotFoundException.
 */
package com.elsadex.libs.spa.utils;

public class ClassUtil {

    public static boolean isClass(String fullClassName) {
        try {
            Class.forName(fullClassName);
            return true;
        } catch (ClassNotFoundException e) {
        }
        return false;
    }

}

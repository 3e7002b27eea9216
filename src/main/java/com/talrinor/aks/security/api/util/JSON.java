/*
 * Thin static wrapper around one shared Gson instance; the Type overload handles generic targets
 * such as typed lists, which a Class argument cannot express.
 */
package com.talrinor.aks.security.api.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public abstract class JSON {
    private final static Gson gson = new Gson();

    public static <T> T parseObject(String src, Type t) {
        return gson.fromJson(src, t);
    }

    public static <T> T parseObject(String src, Class<T> c) {
        return gson.fromJson(src, c);
    }

    public static String toJSONString(Object obj) {
        return gson.toJson(obj);

    }

}

/*
 * Reflection helpers for proxy-backed data objects whose state lives in a JSONObject held by a
 * DataObjectHandler invocation handler. Class handles resolved once at load time feed the is*Class
 * checks, which classify declared types as data objects, info classes, callbacks, collections or
 * JSON. dataObjectsEqual compares two data objects by invoking their getters, recursing into
 * nested data objects and delegating JSON values and attribute getters to compareJsonObjects.
 * filterOutNewApis walks a proxy and drops JSON entries for methods missing from the API level 1
 * compatibility class of the same simple name, recursing into nested data objects. The remaining
 * helpers handle uids, list creation and API level checks.
 */
package com.obsatro.dataproxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.obsatro.navui.api.ApiException;
import com.obsatro.navui.api.logging.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflectionUtils {

    /**
     * Resolved once when the class loads; the is*Class checks below test assignability against
     * these handles, so subclasses and implementors match too.
     */
    private static final Class<?> dataClass = classForName("com.obsatro.dataproxy.ApiMarker");
    private static final Class<?> infoClass = classForName("com.obsatro.dataproxy.ReflectionMarker");
    private static final Class<?> dataHandlerClass = classForName("com.obsatro.dataproxy.DataObjectHandler");
    private static final Class<?> callbackClass = classForName("com.obsatro.dataproxy.CallbackMarker");
    private static final Class<?> exceptionClass = classForName("java.lang.Exception");
    private static final Class<?> runtimeExceptionClass = classForName("java.lang.RuntimeException");
    private static final Class<?> apiExceptionClass = classForName("com.obsatro.navui.api.ApiException");
    private static final Class<?> collectionClass = classForName("java.util.Collection");

    private static final Class<?> listClass = classForName("java.util.List");
    private static final Class<?> arrayListClass = classForName("java.util.ArrayList");

    private static final Class<?> jsonObjectClass = classForName("org.json.JSONObject");
    private static final Class<?> jsonArrayClass = classForName("org.json.JSONArray");

    /**
     * Maps source-style type names to primitive Class objects; classForName uses it as a fallback
     * and isPrimitiveTypeName reads it directly.
     */
    private static final Map<String, Class<?>> primitiveTypeNames = new HashMap<String, Class<?>>();
    private static final List<Class<?>> boxedTypes;

    private static int nestingLevel = 0;

    static {
        // Both "bool" and "boolean" resolve to Boolean.TYPE, and "void" resolves to Void.TYPE.
        primitiveTypeNames.put("int", Integer.TYPE);
        primitiveTypeNames.put("float", Float.TYPE);
        primitiveTypeNames.put("long", Long.TYPE);
        primitiveTypeNames.put("double", Double.TYPE);
        primitiveTypeNames.put("bool", Boolean.TYPE);
        primitiveTypeNames.put("byte", Byte.TYPE);
        primitiveTypeNames.put("short", Short.TYPE);
        primitiveTypeNames.put("char", Character.TYPE);
        primitiveTypeNames.put("void", Void.TYPE);
        primitiveTypeNames.put("boolean", Boolean.TYPE);

        // Wrapper classes are final, so the assignability test in isBoxedClass amounts to an exact
        // match against this list.
        boxedTypes = new ArrayList<Class<?>>();
        boxedTypes.add(Integer.class);
        boxedTypes.add(Float.class);
        boxedTypes.add(Long.class);
        boxedTypes.add(Double.class);
        boxedTypes.add(Boolean.class);
        boxedTypes.add(Byte.class);
        boxedTypes.add(Short.class);
        boxedTypes.add(Character.class);
        boxedTypes.add(Void.class);
    }

    /**
     * A uid can be written only once and never as 0. optInt yields 0 for a missing or non-numeric
     * "uid", so such objects count as having none. Example: {} with uid 5 becomes {"uid":5}; a
     * second call with 7 then throws.
     */
    static void addUid(final JSONObject jsonObj, int uid) {
        if (uid == 0) {
            throw new ApiException("Trying to remove UID from DataObject");
        }
        if (jsonObj.optInt("uid") != 0) {
            throw new ApiException("DataObject already contains a UID");
        }
        try {
            jsonObj.put("uid", uid);
        } catch (JSONException e) {
            throw new ApiException("JSONException when trying to add UID", e);
        }
    }

    /**
     * Tries a real class first and falls back to the primitive table only on
     * ClassNotFoundException. For example, "int" fails Class.forName and maps to Integer.TYPE,
     * "bool" maps to Boolean.TYPE, and an unknown name throws ApiException.
     */
    static Class<?> classForName(String className) {
        Class<?> clazz;
        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            if (Logger.verboseEnabled) {
                Logger.verbose("ReflectionUtils.getClassFromName", "Cannot find class[" + className + "] "
                        + "trying to find a Primitive type instead...");
            }
            if (primitiveTypeNames.containsKey(className)) {
                clazz = primitiveTypeNames.get(className);
            } else {
                throw new ApiException("Cannot find class[" + className + "]");
            }
        }
        return clazz;
    }

    /**
     * Argument and access failures become ApiException, but an exception thrown inside the invoked
     * method is wrapped in a plain RuntimeException. Callers that catch only ApiException, such as
     * dataObjectsEqual, therefore let getter failures propagate.
     */
    static Object invokeMethod(Method method, Object obj, Object... arguments) {
        try {
            return method.invoke(obj, arguments);
        } catch (IllegalArgumentException e) {
            throw new ApiException(e);
        } catch (IllegalAccessException e) {
            throw new ApiException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    static boolean isPrimitiveTypeName(String name) {
        return primitiveTypeNames.containsKey(name);
    }

    /**
     * A primitive such as int.class returns false, because no wrapper class is assignable from it.
     */
    static boolean isBoxedClass(Class<?> clazz) {
        for (Class<?> boxedClass : boxedTypes) {
            if (boxedClass.isAssignableFrom(clazz)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only primitives and String count as simple. Wrapper classes such as Integer do not. The
     * comparison is by class name.
     */
    static boolean isSimpleType(final Class<?> clazz) {
        // Base data types
        return clazz.isPrimitive() ||
                clazz.getName().equals(String.class.getName());
    }

    static boolean isEnumType(final Class<?> clazz) {
        return clazz.isEnum();
    }

    static boolean isDataObjectClass(Class<?> aClass) {
        return dataClass.isAssignableFrom(aClass);
    }

    static boolean isInfoClass(Class<?> aClass) {
        return infoClass.isAssignableFrom(aClass);
    }

    /**
     * ReflectionMarker declares no methods, so this returns an empty array.
     */
    static Method[] getInfoMethods() {
        return infoClass.getDeclaredMethods();
    }

    static boolean isJsonObjectClass(Class<?> aClass) {
        return jsonObjectClass.isAssignableFrom(aClass);
    }

    static boolean isJsonArrayClass(Class<?> aClass) {
        return jsonArrayClass.isAssignableFrom(aClass);
    }

    static boolean isCallbackClass(Class<?> aClass) {
        return callbackClass.isAssignableFrom(aClass);
    }

    static boolean isExceptionClass(Class<?> aClass) {
        return exceptionClass.isAssignableFrom(aClass);
    }

    static boolean isCollectionClass(Class<?> aClass) {
        return collectionClass.isAssignableFrom(aClass);
    }

    /**
     * The argument must be a Collection; any other object fails the cast with ClassCastException.
     */
    static Iterator<?> iteratorOf(Object collection) {
        return ((Collection<?>) collection).iterator();
    }

    /**
     * Only List subtypes are supported, and the result is always "java.util.List" whatever the
     * concrete class. Sets and queues throw ApiException.
     */
    static String getListClassName(Class<?> clazz) {
        if (isCollectionClass(clazz)) {
            if (listClass.isAssignableFrom(clazz)) {
                return listClass.getName();
            }
        }
        throw new ApiException("getCollectionType - non supported Collection type [" + clazz.getName() + "]");
    }

    /**
     * Any List subtype yields a new ArrayList, not an instance of the requested class. For
     * example, LinkedList.class still produces an ArrayList. Non-list types throw ApiException.
     */
    static Object newArrayList(Class<?> clazz) {
        Object newList;
        if (isCollectionClass(clazz)) {
            if (listClass.isAssignableFrom(clazz)) {
                try {
                    newList = arrayListClass.newInstance();
                } catch (InstantiationException e) {
                    throw new ApiException("Failed instantiating [" + arrayListClass.getName() + "]", e);
                } catch (IllegalAccessException e) {
                    throw new ApiException("Can't access constructor for [" + arrayListClass.getName() + "]", e);
                }
            } else {
                throw new ApiException("getCollectionType - non supported Collection type [" + clazz.getName() + "]");
            }
        } else {
            throw new ApiException("getCollectionType - non supported Collection type [" + clazz.getName() + "]");
        }
        return newList;
    }

    /**
     * The check is made on the runtime class of the collection. The return value is the result of
     * Collection.add.
     */
    static boolean addToCollection(Object collection, Object obj) {
        if (isCollectionClass(collection.getClass())) {
            return ((Collection<Object>) collection).add(obj);
        } else {
            throw new ApiException("addObjectToCollection - NOT a collection [" + collection.getClass().getName() + "]");
        }
    }

    static boolean isDataHandlerClass(Class<?> aClass) {
        return dataHandlerClass.isAssignableFrom(aClass);
    }

    /**
     * The argument must be the handler itself, not the proxy; a proxy fails the DataObjectHandler
     * check and throws.
     */
    static Class<?> getDataClassFromHandler(Object handler) {
        if ( isDataHandlerClass(handler.getClass()) ) {
            return DataObjectHandler.class.cast(handler).getDataClass();
        } else {
            throw new ApiException("getDataClassFromHandler - Object (" + handler.getClass().getName() + ") is NOT a DataObjectInvocationHandler");
        }
    }

    /**
     * Matches any name with the "get" prefix, including getClass and getAttribute*;
     * dataObjectsEqual filters out Proxy's own method names separately.
     */
    static boolean isGetterName(String methodName) {
        return methodName.startsWith("get");
    }

    /**
     * True only for info classes, that is, subtypes of ReflectionMarker, whose method name starts
     * with "getAttribute".
     */
    static boolean isAttributeGetter(Class<?> clazz, String methodName) {
        return (isInfoClass(clazz) && methodName.startsWith("getAttribute"));
    }

    static boolean isSetterName(String methodName) {
        return methodName.startsWith("set");
    }

    static String getDeclaringClassName(Method method) {
        return method.getDeclaringClass().getName();
    }

    /**
     * Levels below 3 count as legacy, and isModernApiLevel is its exact complement. For example,
     * 0, 1 and 2 are legacy, while 3 and above are modern.
     */
    public static boolean isLegacyApiLevel(int apiLevel) {
        return apiLevel < 3;
    }

    public static boolean isModernApiLevel(int apiLevel) {
        return apiLevel >= 3;
    }

    /**
     * A missing or non-numeric "api_level" yields 0, which isLegacyApiLevel treats as legacy.
     */
    static int getApiLevel(final JSONObject json) {
        return json.optInt("api_level", 0);
    }

    /**
     * Gates the step-by-step trace logs; failure reasons are still logged whenever verbose logging
     * is on.
     */
    public static boolean debugEnabled = false;

    /**
     * Two nulls are equal and one null is not. Otherwise both must be data objects of the same
     * runtime class. Each public getter is then invoked on both and the results compared: nested
     * data objects recursively, JSONObjects key by key, and anything else with equals.
     */
    @SuppressWarnings("all")
    public static boolean dataObjectsEqual(ApiMarker dataObject1, ApiMarker dataObject2) {
        if (debugEnabled && Logger.verboseEnabled) {
            Logger.verbose("ReflectionUtils", ">> compareTwoDataObjects obj1[" + dataObject1 + "] obj2[" + dataObject2 + "]");
        }
        if (dataObject1 != null && dataObject2 != null) {
            if (!isDataObjectClass(dataObject1.getClass())) {
                if (Logger.verboseEnabled) {
                    Logger.verbose("ReflectionUtils", "compareTwoDataObjects fail arg 1 [" + dataObject1 + "] is not a Data object");
                }
                return false;
            }
            if (!isDataObjectClass(dataObject2.getClass())) {
                if (Logger.verboseEnabled) {
                    Logger.verbose("ReflectionUtils", "compareTwoDataObjects fail arg 2 [" + dataObject2 + "] is not a Data object");
                }
                return false;
            }

            if (!dataObject1.getClass().equals(dataObject2.getClass())) {
                if (Logger.verboseEnabled) {
                    Logger.verbose("ReflectionUtils", "compareTwoDataObjects fail Data objects are not the same class");
                }
                return false;
            }
            // Both arrays come from classes already checked to be equal; the length check guards
            // the loop that walks methods1 and invokes each method on both objects.
            Method[] methods2 = dataObject2.getClass().getMethods();
            Method[] methods1 = dataObject1.getClass().getMethods();

            if (methods1.length != methods2.length) {
                if (Logger.verboseEnabled) {
                    Logger.verbose("ReflectionUtils", "compareTwoDataObjects fail different number of methods [" + methods1.length + "][" + methods2.length + "]");
                }
                return false;
            }

            // Compare the results of every getter that is not a method of Proxy itself
            for (Method aMethod1Array : methods1) {
                String methodName = aMethod1Array.getName();
                // Proxy.class.getMethods() includes the public methods inherited from Object, so
                // getClass is skipped here along with getInvocationHandler and getProxyClass.
                if (isGetterName(methodName) && !isProxyMethodName(methodName)) {

                    if (debugEnabled && Logger.verboseEnabled) {
                        Logger.verbose("ReflectionUtils", "   > methodName[" + methodName + "]");
                    }

                    Class<?> retType = aMethod1Array.getReturnType();
                    Object ret1;
                    Object ret2;

                    // Attribute getters take a parameter and cannot be invoked without arguments,
                    // so they are compared through the handler's JSON instead.
                    if (isAttributeGetter(dataObject1.getClass(), methodName)) {

                        if (debugEnabled && Logger.verboseEnabled) {
                            Logger.verbose("ReflectionUtils", "     isAttributeGetter");
                        }

                        if (!compareAttributeGetters(dataObject1, dataObject2, aMethod1Array, methodName)) {
                            return false;
                        }
                    } else {
                        // An ApiException, such as an IllegalArgumentException from calling a
                        // getter that needs arguments, leaves the value null. A getter that fails
                        // this way on both objects therefore compares as equal.
                        ret1 = null;
                        try {
                            ret1 = invokeMethod(aMethod1Array, dataObject1);
                        } catch (ApiException ignored) {
                        }
                        ret2 = null;
                        try {
                            ret2 = invokeMethod(aMethod1Array, dataObject2);
                        } catch (ApiException ignored) {
                        }
                        // The branch is chosen by the declared return type, not by the runtime
                        // class of the returned values.
                        if (isDataObjectClass(retType)) {

                            if (debugEnabled && Logger.verboseEnabled) {
                                Logger.verbose("ReflectionUtils", "     isDataClass[" + retType + "]");
                            }

                            if (!dataObjectsEqual((ApiMarker) ret1, (ApiMarker) ret2)) {
                                return false;
                            }
                        } else if (isJsonObjectClass(retType)) {

                            if (debugEnabled && Logger.verboseEnabled) {
                                Logger.verbose("ReflectionUtils", "     isJsonClass[" + retType + "]");
                            }

                            if (!compareJsonObjects((JSONObject) ret1, (JSONObject) ret2)) {
                                return false;
                            }
                        } else {

                            if (debugEnabled && Logger.verboseEnabled) {
                                Logger.verbose("ReflectionUtils", "     comparing [" + ret1 + "][" + ret2 + "]");
                            }

                            // Two nulls pass through the identity check. Boxed results compare
                            // with equals, so Integer 5 equals Integer 5, but Integer 5 does not
                            // equal Long 5.
                            if (ret1 != null && ret2 != null) {
                                if (!ret1.equals(ret2)) {
                                    if (Logger.verboseEnabled) {
                                        Logger.verbose("ReflectionUtils", "compareTwoDataObjects fail method[" + methodName + "] ret1[" + ret1 + "] ret2[" + ret2 + "]");
                                    }
                                    return false;
                                }
                            } else if (ret1 != ret2) {
                                if (Logger.verboseEnabled) {
                                    Logger.verbose("ReflectionUtils", "compareTwoDataObjects fail method[" + methodName + "] ret1[" + ret1 + "] ret2[" + ret2 + "]");
                                }
                                return false;
                            }
                        }
                    }
                }
            }
        } else if (dataObject1 != dataObject2) {
            if (Logger.verboseEnabled) {
                Logger.verbose("ReflectionUtils", "compareTwoDataObjects fail obj1[" + dataObject1 + "] obj2[" + dataObject2 + "]");
            }
            return false;
        }
        return true;
    }

    /**
     * Matches by name only and rescans Proxy.class.getMethods() on every call.
     */
    private static boolean isProxyMethodName(String methodName) {

        boolean proxyMethodName = false;

        Method[] proxyMethods = Proxy.class.getMethods();

        for (Method proxyMethod : proxyMethods) {
            if (methodName.equals(proxyMethod.getName())) {
                proxyMethodName = true;
                break;
            }
        }
        return proxyMethodName;
    }

    /**
     * Only attribute getters that take exactly one parameter are compared; other arities always
     * pass. The JSON entry keyed by the method name is read from each proxy's DataObjectHandler.
     * optJSONObject gives null when the entry is missing or is not an object, so two missing
     * entries compare as equal.
     */
    private static boolean compareAttributeGetters(ApiMarker dataObject1, ApiMarker dataObject2, Method aMethod, String methodName) {
        if (debugEnabled && Logger.verboseEnabled) {
            Logger.verbose("ReflectionUtils", ">> compareTwoAttributeGetterMethods methodName[" + methodName + "]");
        }
        if (!isAttributeGetter(dataObject1.getClass(), methodName)) {
            if (Logger.verboseEnabled) {
                Logger.verbose("ReflectionUtils", "compareTwoAttributeGetterMethods fail arg 1 [" + dataObject1 + "] is not a AttributeGetter object");
            }
            return false;
        }
        if (!isAttributeGetter(dataObject2.getClass(), methodName)) {
            if (Logger.verboseEnabled) {
                Logger.verbose("ReflectionUtils", "compareTwoAttributeGetterMethods fail arg 2 [" + dataObject2 + "] is not a AttributeGetter object");
            }
            return false;
        }
        Class<?>[] params = aMethod.getParameterTypes();

        if (debugEnabled && Logger.verboseEnabled) {
            Logger.verbose("ReflectionUtils", "   > params[" + params.length + "]");
        }

        if (params.length == 1) {
            JSONObject json1;
            JSONObject json2;
            json1 = ((DataObjectHandler) Proxy.getInvocationHandler(dataObject1)).getJson().optJSONObject(methodName);
            json2 = ((DataObjectHandler) Proxy.getInvocationHandler(dataObject2)).getJson().optJSONObject(methodName);
            if (!compareJsonObjects(json1, json2)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two nulls are equal and one null is not. The key counts must match, and each key of obj1 is
     * then looked up in obj2; a key missing from obj2 gives null against non-null and fails.
     * Together these checks require identical key sets. For example, {"a":1,"b":{"c":2}} equals
     * {"b":{"c":2},"a":1}.
     */
    private static boolean compareJsonObjects(JSONObject obj1, JSONObject obj2) {
        if (debugEnabled && Logger.verboseEnabled) {
            Logger.verbose("ReflectionUtils", ">> compareTwoJSONObjects obj1[" + obj1 + "] obj2[" + obj2 + "]");
        }
        if (obj1 != null && obj2 != null) {
            if (!isJsonObjectClass(obj1.getClass())) {

                if (Logger.verboseEnabled) {
                    Logger.verbose("ReflectionUtils", "compareTwoJSONObjects fail arg 1 [" + obj1 + "] is not a JSONObject");
                }
                return false;
            }
            if (!isJsonObjectClass(obj2.getClass())) {
                if (Logger.verboseEnabled) {
                    Logger.verbose("ReflectionUtils", "compareTwoJSONObjects fail arg 2 [" + obj2 + "] is not a JSONObject");
                }
                return false;
            }

            if (obj1.length() == obj2.length()) {
                Iterator<String> keys = obj1.keys();
                while (keys.hasNext()) {
                    String keyStr = keys.next();

                    if (debugEnabled && Logger.verboseEnabled) {
                        Logger.verbose("ReflectionUtils", "   > json-key[" + keyStr + "]");
                    }

                    Object ret1;
                    Object ret2;
                    ret1 = obj1.opt(keyStr);
                    ret2 = obj2.opt(keyStr);

                    // opt returns null only for a missing key. Nested objects recurse, while
                    // arrays and scalars fall to equals.
                    if (ret1 != null && ret2 != null) {
                        if (isJsonObjectClass(ret1.getClass()) && isJsonObjectClass(ret2.getClass())) {

                            if (debugEnabled && Logger.verboseEnabled) {
                                Logger.verbose("ReflectionUtils", "     isJsonClass[" + ret1.getClass() + "]");
                            }

                            if (!compareJsonObjects((JSONObject) ret1, (JSONObject) ret2)) {
                                return false;
                            }
                        } else {
                            if (debugEnabled && Logger.verboseEnabled) {
                                Logger.verbose("ReflectionUtils", "     comparing [" + ret1 + "][" + ret2 + "]");
                            }

                            if (!ret1.equals(ret2)) {
                                if (Logger.verboseEnabled) {
                                    Logger.verbose("ReflectionUtils", "compareTwoJSONObjects fail method[" + keyStr + "] ret1[" + ret1 + "] ret2[" + ret2 + "]");
                                }
                                return false;
                            }
                        }
                    } else {
                        if (debugEnabled && Logger.verboseEnabled) {
                            Logger.verbose("ReflectionUtils", "     comparing [" + ret1 + "][" + ret2 + "]");
                        }

                        if (ret1 != ret2) {
                            if (Logger.verboseEnabled) {
                                Logger.verbose("ReflectionUtils", "compareTwoJSONObjects fail method[" + keyStr + "] ret1[" + ret1 + "] ret2[" + ret2 + "]");
                            }
                            return false;
                        }
                    }
                }
            } else {
                if (Logger.verboseEnabled) {
                    Logger.verbose("ReflectionUtils", "compareTwoJSONObjects fail different number of keys [" + obj1.length() + "][" + obj2.length() + "]");
                }
                return false;
            }
        } else if (obj1 != obj2) {
            if (Logger.verboseEnabled) {
                Logger.verbose("ReflectionUtils", "compareTwoJSONObjects fail obj1[" + obj1 + "] obj2[" + obj2 + "]");
            }
            return false;
        } else {
            if (Logger.verboseEnabled) {
                Logger.verbose("ReflectionUtils", "compareTwoJSONObjects both are null");
            }
        }
        return true;
    }

    /**
     * The argument is a proxy, not the handler itself; its DataObjectHandler's JSON is edited in
     * place. The JSON keys are method names. In org.json, put with a null value removes the key.
     * If no compatibility class exists, the object is left untouched.
     */
    @SuppressWarnings("unchecked")
    public static void filterOutNewApis(Class<?> clazz, Object injectedHandler) {
        // Clears the JSON entries of methods that the API level 1 compatibility class does not have
        if (injectedHandler != null) {
            Object invocationHandler = Proxy.getInvocationHandler(injectedHandler);
            JSONObject jsonObject = ((DataObjectHandler) invocationHandler).getJson();

            String clazzName = clazz.getName();

            final Class<?> compatibilityClass;
            try {
                compatibilityClass = loadCompatibilityClass(clazzName);
            } catch (ApiException e) {
                if (Logger.infoEnabled) {
                    Logger.info("ReflectionUtils", "filterOutNewAPIs can't find [" + clazzName + "]");
                }
                return;
            }

            final Method[] methods = compatibilityClass.getMethods();

            // The compatibility class is matched by method name only, through hasMethodNamed.
            Method[] childMethods = clazz.getMethods();

            for (Method childMethod : childMethods) {

                String childMethodName = childMethod.getName();

                boolean found = hasMethodNamed(methods, childMethodName);

                if (!found) {
                    try {
                        if (Logger.infoEnabled) {
                            Logger.info("ReflectionUtils", "filterOutNewAPIs is removing [" + childMethodName + "] from [" + clazzName + "]");
                        }
                        // A JSONException is printed and the loop carries on with the next method.
                        jsonObject.put(childMethodName, null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Class<?> retType = childMethod.getReturnType();

                    // Methods that are kept and return data objects are invoked without arguments.
                    // A non-null result is filtered recursively, using the declared return type as
                    // its class.
                    if (isDataObjectClass(retType)) {
                        Object obj = invokeMethod(childMethod, injectedHandler);
                        if (obj != null) {
                            filterOutNewApis(retType, obj);
                        }
                    }
                }
            }

        }
    }

    /**
     * Matches by name only, ignoring parameter and return types, so an overload with any signature
     * counts as present.
     */
    private static boolean hasMethodNamed(Method[] methods, String methodName) {
        boolean result = false;
        for (Method checkMethod : methods) {
            final String checkName = checkMethod.getName();
            if (methodName.equals(checkName)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private static Class<?> loadCompatibilityClass(String apiName) {

        // Only the simple name is kept, so "com.obsatro.navapp.Info" becomes
        // "com.obsatro.navapp.compatibility.apilevel1.Info". With no dot, lastIndexOf gives -1 and
        // the whole name is used. Nested classes keep the "$" form from getName.
        String className = "com.obsatro.navapp.compatibility.apilevel1." + apiName.substring(apiName.lastIndexOf('.') + 1);

        // A missing compatibility class throws ApiException, which filterOutNewApis catches,
        // leaving the object unfiltered.
        return classForName(className);
    }

}

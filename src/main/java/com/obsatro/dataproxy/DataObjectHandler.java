/*
 * Backs a data-object interface with one JSONObject through a dynamic proxy. invoke sorts each
 * call by method name. Getters read the value stored under the getter's own name and give a
 * type-appropriate default when it is absent. Setters are renamed to the matching getter name and
 * written through dispatchSetter. toString, equals and hashCode are answered from the JSON
 * content. Attribute getters and setters keep key/value pairs in a nested JSON object stored under
 * the getter's name. At modern API levels, nested data objects and collections are wrapped into
 * new handler-backed proxies when read and turned back into their JSON when written. The JSON is
 * changed in place, and toProxy exposes it through a proxy of dataClass.
 */
package com.obsatro.dataproxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.obsatro.navui.api.ApiException;
import com.obsatro.navui.api.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data object invocation handler
 * 
 * This class is used by instances of Data objects to resolve invocations of methods.
 * Getters, setters and the toString, equals and hashCode methods are handled in this class.
 * In addition, attribute getters params are handled.
 * 
 */
public class DataObjectHandler implements InvocationHandler {

    private static final String LOG_TAG = "DataObjectInvocationHandler";
    /**
     * The single backing store, keyed by getter names such as "getLatitude" plus "uid" and
     * "api_level"; getJson returns this same instance, so a change made through either path is
     * seen by both.
     */
    private final JSONObject json;
    /**
     * Either taken from the constructor argument or read out of an incoming JSON by
     * ReflectionUtils.getApiLevel; it decides whether nested data objects and collections are
     * wrapped on read and unwrapped on write.
     */
    private final int apiLevel;
    private final Class<?> dataClass;
    /**
     * Filled lazily by the first isKnownName lookup that is not "uid" or "api_level", then reused
     * for every later setter check.
     */
    private Method[]       methodCache = null;

    /**
     * With a null string the JSON starts empty and apiLevel comes from the argument; with a string
     * the argument is ignored and the level is read from the parsed JSON.
     */
    private DataObjectHandler(Class<?> dataClass, int apiLevel, String strJson) {
        if (strJson == null) {
            this.json = new JSONObject();
            this.apiLevel = apiLevel;
            this.dataClass = dataClass;
            // validate runs after all three final fields are assigned, because it reads dataClass,
            // apiLevel and json.
            validate();
        } else {
            try {
                this.json = new JSONObject(strJson);
                this.apiLevel = ReflectionUtils.getApiLevel(this.json);
                this.dataClass = dataClass;
                validate();
            } catch (JSONException e) {
                // A parse failure of the incoming text surfaces as an ApiException.
                throw new ApiException("Failed creating JSON from String");
            }
        }
    }
    
    /**
     * Construct using a {@link JSONObject}.
     * In this case the JSON passed contains the API level.
     */
    public DataObjectHandler(Class<?> dataClass, JSONObject json) {
        // The caller's JSONObject is kept as is, not copied, so every setter on this handler
        // writes into the object the caller passed in.
        this.json = json;
        this.apiLevel = ReflectionUtils.getApiLevel(json);
        this.dataClass = dataClass;
        validate();
    }

    public DataObjectHandler(Class<?> dataClass, int apiLevel) {
        // Passing a null string selects the branch that starts from an empty JSON with the given
        // level.
        this(dataClass, apiLevel, null);
    }

    /**
     * Rejects a missing class or one that ReflectionUtils does not accept as a data-object class,
     * and at modern levels stamps "api_level" into the JSON so the level travels with the object.
     */
    private void validate() {
        if (dataClass == null) {
            throw new ApiException("Data object need to have an associated class");
        }
        if (!ReflectionUtils.isDataObjectClass(dataClass)) {
            throw new ApiException("Data object should be derived from Data class, check [" + dataClass.getName() + "]");
        }

        if (ReflectionUtils.isModernApiLevel(this.apiLevel)) {
            try {
                json.put("api_level", apiLevel);
            } catch (JSONException e) {
                throw new ApiException("JSONException when trying to add API level", e);
            }
        }
    }
    
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String methodName = method.getName();
        if (Logger.verboseEnabled) {
            Logger.verbose(LOG_TAG, "invoke() [" + methodName + "] api[" + apiLevel + "]");
        }

        Object ret;
        if (ReflectionUtils.isAttributeGetter(this.dataClass, methodName)) {
            ret = invokeAttributeGetter(method, methodName, args);
        } else if (ReflectionUtils.isGetterName(methodName)) {
            ret = invokeGetter(method, methodName);
        } else if (methodName.equals("toString")) {
            // The text of the backing JSON is the string form of the data object.
            ret = json.toString();
        } else if (methodName.equals("equals")) {
            // Compares against the single argument of equals; see equalsProxy for the rules.
            ret = Boolean.valueOf(equalsProxy(args[0]));
        } else if (methodName.equals("hashCode")) {
            // Uses the stored "uid" when there is one, e.g. uid 42 gives hash 42. Without a uid,
            // every object of the same data class shares dataClass.hashCode().
            ret = Integer.valueOf(json.optInt("uid", dataClass.hashCode()));
        } else if (ReflectionUtils.isSetterName(methodName)) {
            // Maps the setter onto the getter's key by swapping the first three characters, e.g.
            // "setLatitude" becomes "getLatitude", so setters and getters share one JSON entry.
            methodName = "get" + methodName.substring(3);
            if (args.length == 1) {
                setProperty(methodName, args[0]);
            } else if (args.length == 2) {
                dispatchSetter(methodName, args[0], args[1]);
            } else {
                // Other argument counts are only logged; nothing is stored and the call returns
                // null.
                if (Logger.errorEnabled) {
                    Logger.error(LOG_TAG, "invoke() called with [" + args.length + "] number of arguments");
                }
            }
            ret = null;
        } else {
            // Any other method name on the interface is rejected at call time.
            throw new ApiException("Can't find implementation for [" + methodName + "]");
        }
        return ret;
    }
    
    /**
     * Reads json[methodName][key]. A non-null hit is returned as stored, with no conversion to the
     * declared return type. Otherwise it returns the caller's fallback (args[1]), or else
     * defaultValueFor the return type. Example: getAttr("color") with nothing stored and a boolean
     * return type gives false.
     */
    private Object invokeAttributeGetter(Method method, String methodName, Object[] args) {
        Object key = args[0];
        Object defaultValue = null;
        if (args.length == 2) {
            defaultValue = args[1];
        }

        if (Logger.verboseEnabled) {
            Logger.verbose(LOG_TAG, "  invokeMethodAttributeGetter() methodName[" + methodName + "] key[" + key + "] fallback[" + defaultValue + "]");
        }

        // The key must be a non-null String; getClass() on a null key throws before this check is
        // reached.
        if (!String.class.isAssignableFrom(key.getClass())) {
            throw new ApiException("Attribute getter must have String key");
        }
        
        Object ret;
        Class<?> retClass = method.getReturnType();
        String className = retClass.getName();
        JSONObject attributeJson = json.optJSONObject(methodName);
        if (attributeJson != null) {
            ret = attributeJson.opt((String) key);
            if (ret != null) {
                return ret;
            }
        }

        if (defaultValue == null) {
            defaultValue = defaultValueFor(className);
        }
        ret = defaultValue;
        
        return ret;
    }
    
    /**
     * For primitive return type names, boolean yields false and every other primitive name yields
     * Integer 0; non-primitive types yield null.
     */
    private static Object defaultValueFor(String className) {
        Object defaultValue = null;
        if (ReflectionUtils.isPrimitiveTypeName(className)) {
            if (className.equals("boolean")) {
                defaultValue = Boolean.valueOf(false);
            } else {
                defaultValue = Integer.valueOf(0);
            }
        }
        return defaultValue;
    }

    /**
     * Primitive return types are read with opt* defaults, so a missing key yields 0, false or '\0'
     * instead of null. float is read as a double and narrowed. char takes the first character of
     * the stored string, e.g. "abc" gives 'a' and "" gives '\0'.
     */
    private Object invokeGetter(Method method, String methodName) {
        Object ret = null;
        Class<?> retClass = method.getReturnType();
        String className = retClass.getName();
        if (className.equals("float")) {
            ret = Float.valueOf((float) json.optDouble(methodName, 0d));
        } else if (className.equals("double")) {
            ret = Double.valueOf(json.optDouble(methodName, 0d));
        } else if (className.equals("byte")) {
            ret = Byte.valueOf((byte) json.optInt(methodName, 0));
        } else if (className.equals("short")) {
            ret = Short.valueOf((short) json.optInt(methodName, 0));
        } else if (className.equals("char")) {
            String charStr = json.optString(methodName, "");
            if ((charStr != null) && (charStr.length() > 0)) {
                ret = Character.valueOf(charStr.charAt(0));
            } else {
                ret = Character.valueOf('\0');
            }
        } else if (className.equals("boolean")) {
            // A stored boolean value is returned as stored; only an absent key becomes false.
            ret = json.opt(methodName);
            if (ret == null) {
                ret = Boolean.valueOf(false);
            }
        } else {
            // int, long and all reference return types go through resolveValue.
            ret = resolveValue(method, methodName, retClass, className);
        }

        return ret;
    }

    /**
     * A missing primitive value becomes Integer 0. A present value at a modern level is wrapped
     * when the return type is a data-object class or a collection class. Anything else, including
     * nested objects at legacy levels, is returned as the raw JSON value.
     */
    private Object resolveValue(Method method, String methodName, Class<?> retClass, String className) {
        Object ret = json.opt(methodName);
        // Treat null as default value for primitive types.
        if ((ret == null) && ReflectionUtils.isPrimitiveTypeName(className)) {
            ret = Integer.valueOf(0);
        } else if ((ret != null) && ReflectionUtils.isModernApiLevel(this.apiLevel)) {
            if (ReflectionUtils.isDataObjectClass(retClass)) {
                ret = wrapDataObject(retClass, ret);
            } else if (ReflectionUtils.isCollectionClass(retClass)) {
                ret = buildCollection(retClass, method, ret);
            }
        }
        return ret;
    }

    /**
     * The stored value must be a JSONObject. The new handler is built on that same nested
     * instance, so setters on the returned proxy write into this object's JSON, and the child's
     * API level is read from the nested JSON.
     */
    private Object wrapDataObject(Class<?> retClass, Object ret) {
        Object proxy;
        if (ReflectionUtils.isJsonObjectClass(ret.getClass())) {
            DataObjectHandler impl = new DataObjectHandler(retClass, (JSONObject) ret);
            proxy = impl.toProxy();
        } else {
            throw new ApiException("Class [" + ret.getClass().getName() + "] is NOT JSON");
        }
        return proxy;
    }

    /**
     * The element type comes from the getter's generic return type, and each element must be a
     * JSON object of a data-object class. Because the array is re-parsed from its text, the
     * returned proxies sit on copies, and edits to them do not reach this object's JSON.
     */
    private Object buildCollection(Class<?> retClass, Method method, Object ret) {
        Object proxies = null;
        try {
            proxies = ReflectionUtils.newArrayList(retClass);
            JSONArray jsonArray = new JSONArray(ret.toString());
            int numElements = jsonArray.length();
            for (int i = 0; i < numElements; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // The type check runs inside the loop, so an empty array returns an empty
                // collection even when the declared type is raw or its elements are not data
                // objects.
                Type genericReturnType = method.getGenericReturnType();
                if (genericReturnType instanceof ParameterizedType) {
                    ParameterizedType pType = (ParameterizedType) genericReturnType;
                    Type[] typeArguments = pType.getActualTypeArguments();
                    Class<?> typeArg = (Class<?>) typeArguments[0];
                    if (ReflectionUtils.isDataObjectClass(typeArg)) {
                        DataObjectHandler impl = new DataObjectHandler(typeArg, jsonObject);
                        Object proxy = impl.toProxy();
                        ReflectionUtils.addToCollection(proxies, proxy);
                    } else {
                        throw new ApiException("Not supported collection [" + typeArg.getName() + "]. " +
                        		"Only collections of Data objects are supported.");
                    }
                } else {
                    throw new ApiException("Not supported collection [" + method.getName() + "]. " +
                            "Only collections of Data objects are supported.");
                }
            }
        } catch (JSONException e) {
            // A JSONException is only printed, and whatever proxies holds at that point is
            // returned.
            e.printStackTrace();
        }
        return proxies;
    }

    /**
     * Generic setter for plain properties, stored without an attribute key.
     * @param property name of the getter the value belongs to
     * @param value value of the property
     */
    public void setProperty(String property, Object value) {
        // The empty key marks a plain property; putAttribute rejects it, so a one-argument setter
        // on an attribute getter throws.
        dispatchSetter(property, "", value);
    }
    
    /**
     * Takes a getter name, "uid" or "api_level". It refuses names that isKnownName cannot find,
     * then routes to attribute storage, plain storage or the two reserved keys.
     */
    public void dispatchSetter(String methodName, Object key, Object value) {
        if (Logger.verboseEnabled) {
            Logger.verbose(LOG_TAG, "setter() methodName[" + methodName + "] key[" + key + "] value[" + value + "] api[" + apiLevel + "]");
        }

        if (!isKnownName(methodName)) {
            throw new ApiException("Method [" + methodName + "] does not exist in [" + dataClass.getName() + "]");
        }
        if (ReflectionUtils.isAttributeGetter(dataClass, methodName)) {
            // If we have a key then we deal with a getter which expects a key.
            // The key/value pair is stored in a JSON object under the getter's name.
            putAttribute(methodName, key, value);
        } else if (ReflectionUtils.isGetterName(methodName)) {
            putProperty(methodName, value);
        } else if (methodName.equals("uid")) {
            // The value must be an Integer, or the cast throws ClassCastException.
            ReflectionUtils.addUid(json, ((Integer) value).intValue());
        } else if (methodName.equals("api_level")) {
            try {
                json.put(methodName, (Integer) value);
            } catch (JSONException e) {
                throw new ApiException("JSONException when calling setter[" + methodName + "] arg[" + value + "]", e);
            }
        } else {
            throw new ApiException("Should be called with getter name [" + methodName + "]");
        }
    }

    /**
     * At modern levels a data-object proxy is stored as its handler's JSONObject itself (no copy),
     * so nested structures remain JSON and share state with the child proxy. All other values,
     * including null, are stored as given.
     */
    private void putProperty(String methodName, Object value) {
        try {
            if (ReflectionUtils.isModernApiLevel(this.apiLevel) && (value != null) && ReflectionUtils.isDataObjectClass(value.getClass())) {
                // Assumes that any value of a data-object class is a proxy backed by
                // DataObjectHandler.
                DataObjectHandler invocationHandler = (DataObjectHandler) Proxy.getInvocationHandler(value);
                json.put(methodName, invocationHandler.getJson());
            } else {
                json.put(methodName, value);
            }
        } catch (JSONException e) {
            throw new ApiException("JSONException when calling setter[" + methodName + "] arg[" + value + "]", e);
        }
    }

    /**
     * Fetches or creates the nested object under methodName, adds the key, then writes the nested
     * object back; the write-back is what attaches a newly created nested object to the JSON.
     */
    private void putAttribute(String methodName, Object key, Object value) {
        if ("".equals(key)) {
            throw new ApiException("key for attribute setter is needed for attribute getter");
        }
        JSONObject attributeJson = json.optJSONObject(methodName);
        if (attributeJson == null) {
            attributeJson = new JSONObject();
        }
        try {
            if (String.class.isAssignableFrom(key.getClass())) {
                attributeJson.put((String) key, value);
                json.put(methodName, attributeJson);
            } else {
                throw new ApiException("Attribute setter must have String key");
            }
        } catch (JSONException e) {
            throw new ApiException("JSONException when calling attribute setter[" + methodName + "] key[" + key + "] value[" + value + "]", e);
        }
    }
    
    /**
     * Each call returns a new proxy that implements only dataClass, but every proxy shares this
     * handler and its JSON.
     */
    public Object toProxy() {
        Class<?>[] classes = new Class[] { this.dataClass };
        Object proxy = Proxy.newProxyInstance(this.dataClass.getClassLoader(), classes, this);
        return proxy;
    }

    
    // Package private accessors

    Class<?> getDataClass() {
        return this.dataClass;
    }

    JSONObject getJson() {
        return json;
    }
    
    
    // Private methods

    /**
     * Check if the name is uid, api_level or the name of a method of the data class.
     * @param methodName A valid method name
     * @return True if methodName is known for this data class
     */
    private boolean isKnownName(String methodName) {
        boolean found = false;
        // "uid" and "api_level" are accepted without reflection because they are keys, not methods
        // of the data class.
        if (methodName.equals("uid") || (methodName.equals("api_level"))) {
            found = true;
        }
        if (!found) {
            // getDeclaredMethods lists only the methods declared directly on dataClass, so names
            // inherited from other interfaces are found only through the DataInfo append below.
            if (this.methodCache == null) {
                // Cache the method array, avoid querying every time a method is called 
                this.methodCache = this.dataClass.getDeclaredMethods();
                // If concrete data class derives from DataInfo interface, specific methods of DataInfo will
                // be also included in initial list of defined interface methodCache
                if (ReflectionUtils.isInfoClass(this.dataClass)) {
                    // Need to append DataInfo methods
                    List<Method> concreteMethods = new ArrayList<Method>();
                    concreteMethods.addAll(Arrays.asList(this.methodCache));
                    concreteMethods.addAll(Arrays.asList(ReflectionUtils.getInfoMethods()));
                    
                    // Convert to array for caching
                    Method[] fullMethodSet = new Method[concreteMethods.size()];
                    fullMethodSet = concreteMethods.toArray(fullMethodSet);
                    this.methodCache = fullMethodSet;
                }
            }
            for (Method method : this.methodCache) {
                if (methodName.equals(method.getName())) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }
    
    /**
     * Returns true only for a proxy whose handler is a DataObjectHandler. When this object has a
     * nonzero uid, only the uids are compared, e.g. uid 5 against uid 5 is equal whatever the
     * other fields hold, and an other without a uid reads as 0 and is unequal. Without a uid,
     * fresh proxies of both sides go to ReflectionUtils.dataObjectsEqual.
     */
    private boolean equalsProxy(Object compared) {
        boolean equals = false;
        Object comparedInvocationHandler;
        if (compared != null && Proxy.isProxyClass(compared.getClass())) {
            Class<DataObjectHandler> clazz = DataObjectHandler.class;
            comparedInvocationHandler = Proxy.getInvocationHandler(compared);
            if (clazz.isAssignableFrom(comparedInvocationHandler.getClass())) {
                DataObjectHandler other = (DataObjectHandler) comparedInvocationHandler;
                int manualUid = this.json.optInt("uid");
                if (manualUid != 0) {
                    int otherManualUid = other.json.optInt("uid");
                    equals = (manualUid == otherManualUid);
                } else {
                    equals = ReflectionUtils.dataObjectsEqual((ApiMarker) toProxy(), (ApiMarker) other.toProxy());
                }
            }
        }
        return equals;
    }
}

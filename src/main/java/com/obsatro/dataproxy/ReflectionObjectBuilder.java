/*
 * Serialises a method call into a JSON message with "request-id", "interface", "method" and an
 * "args" array. Each argument is a single-entry object mapping a type name to a value.
 * packJSONObject walks the method's declared parameter types and sends collections to
 * addCollection and all other types to addArgument. addArgument picks the encoding by type: plain
 * values as stored, data-object proxies as their handler's JSON, listeners as a typed null, enums
 * by constant, exceptions as a structured object. The reply flag and client API level only matter
 * for data objects, which are passed to ReflectionUtils.filterOutNewApis when replying to a legacy
 * client.
 */
package com.obsatro.dataproxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Iterator;

import com.obsatro.navui.api.ApiException;
import com.obsatro.navui.api.logging.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Packs a method call and its arguments (including meta-data) into JSON.
 *
 */
public class ReflectionObjectBuilder {
    private static final String LOG_TAG = "ReflectionObjectBuilder";
    
    /**
     * Pack the request in a JSON object. Include all data necessary to rebuild the call on the
     * other side. For reply objects if they qualify as Data objects, just pack the JSON without
     * doing a translation using higher API level keys.
     * 
     * @param method The method, either request or reply
     * @param args The arguments as an Object array
     * @return object as JSON
     */
    public static JSONObject packJSONObject(int requestId, Method method, Object[] args) {
        // The request form: not a reply and client level 0, so data objects are never filtered.
        return packJSONObject(requestId, method, args, false, 0);
    }
    
    /**
     * The full form, for both requests and replies; isReplyToClient and clientApiLevel matter only
     * for data-object arguments.
     */
    public static JSONObject packJSONObject(int requestId, Method method, Object[] args, boolean isReplyToClient, int clientApiLevel) {
        if (Logger.entryEnabled) {
            Logger.entry(LOG_TAG, "packJSONObject()");
        }
        JSONObject jsonObject = new JSONObject();
        try {
            String declaringClassName = ReflectionUtils.getDeclaringClassName(method);
            
            jsonObject.put("request-id", requestId);
            jsonObject.put("interface", declaringClassName);
            jsonObject.put("method", method.getName());
            JSONArray jsonArgArray = new JSONArray();
            Class<?>[] paramTypes = method.getParameterTypes();
            int argsTaken = 0;
            // The loop walks the declared parameters, not the arguments, so extra arguments are
            // ignored and a missing one throws. Example: two parameters with one argument fail at
            // the second with "(1/1)". argsTaken always equals paramNum.
            for (int paramNum = 0, paramTotal = paramTypes.length; paramNum < paramTotal; paramNum++) {
                Class<?> paramType = paramTypes[paramNum];
                if (argsTaken < args.length) {
                    // The encoding is chosen by the declared parameter type; the runtime class of
                    // the argument is not consulted here.
                    if (ReflectionUtils.isCollectionClass(paramType)) {
                        addCollection(jsonArgArray, paramType, args[argsTaken], isReplyToClient, clientApiLevel);
                    } else {
                        addArgument(jsonArgArray, paramType, args[argsTaken], isReplyToClient, clientApiLevel);
                    }
                } else {
                    throw new ApiException("Mismatch between number of arguments and objects passed in (" + argsTaken + "/" + args.length
                            + ")");
                }

                argsTaken++;
            }

            jsonObject.put("args", jsonArgArray);
        } catch (JSONException e) {
            // Just print the exception
            e.printStackTrace();
        }
        if (Logger.exitEnabled) {
            Logger.exit(LOG_TAG, "packJSONObject()");
        }
        return jsonObject;
    }

    /**
     * A null collection becomes a typed null under the collection's plain class name. Otherwise
     * elements go into a JSON array wrapped under the name from getListClassName. Data-object
     * proxies are added under the data class taken from their handler, because the proxy's runtime
     * class is a generated proxy class. Boxed values go under their own class. Any other element
     * throws.
     */
    private static void addCollection(JSONArray jsonArgArray, Class<?> collectionClass, Object object,
            boolean isReplyToClient, int clientApiLevel) {
        JSONObject collectionJson;
        if (object != null) {
            JSONArray collectionJsonValue = new JSONArray();
            Iterator<?> iterator = ReflectionUtils.iteratorOf(object);
            while (iterator.hasNext()) {
                Object objProxy = iterator.next();
                Class<?> objClass = objProxy.getClass();

                if (ReflectionUtils.isDataObjectClass(objClass)) {
                    if (Logger.timingEnabled && Logger.verboseEnabled) {
                        Logger.verbose(LOG_TAG, "objProxy [" + objClass + "] is a Data class");
                    }
                    InvocationHandler invocationHandler = Proxy.getInvocationHandler(objProxy);
                    // A data-object element whose handler fails the data-handler check is skipped
                    // without being added or reported.
                    if (ReflectionUtils.isDataHandlerClass(invocationHandler.getClass())) {
                        objClass = ReflectionUtils.getDataClassFromHandler(invocationHandler);
                        addArgument(collectionJsonValue, objClass, objProxy, isReplyToClient, clientApiLevel);
                    }
                } else if (ReflectionUtils.isBoxedClass(objClass)) {
                    if (Logger.timingEnabled && Logger.verboseEnabled) {
                        Logger.verbose(LOG_TAG, "objProxy is a primitive wrapper [" + objClass + "]");
                    }
                    addArgument(collectionJsonValue, objClass, objProxy, isReplyToClient, clientApiLevel);
                } else {
                    throw new ApiException(
                            "Lost only supports primitives or Data derived classes - check [" + objClass + "]");
                }
            }
            collectionJson = typeValue(ReflectionUtils.getListClassName(collectionClass), collectionJsonValue);
        } else {
            collectionJson = typeValue(collectionClass.getName(), null);
        }
        jsonArgArray.put(collectionJson);
    }

    /**
     * The checks run in a fixed order: simple, boxed and JSONObject types first, then data
     * objects, callbacks, enums, exceptions and JSONArray. The first match wins, and an unmatched
     * type throws.
     */
    private static void addArgument(JSONArray argJson, Class<?> argClass, Object theObject,
            boolean isReplyToClient, int clientApiLevel) {
        String argClassName = argClass.getName();

        if (Logger.entryEnabled) {
            Logger.entry(LOG_TAG, "addArgumentToArray[" + argClassName + "]");
        }
        if (ReflectionUtils.isSimpleType(argClass) || ReflectionUtils.isBoxedClass(argClass)
                || ReflectionUtils.isJsonObjectClass(argClass)) {
            if (Logger.timingEnabled && Logger.verboseEnabled) {
                Logger.verbose(LOG_TAG, "arg is Primitive, PrimitiveWrapper, String or JSON");
            }
            addValue(argJson, argClassName, theObject);
        } else if (ReflectionUtils.isDataObjectClass(argClass)) {
            if (Logger.timingEnabled && Logger.verboseEnabled) {
                Logger.verbose(LOG_TAG, "arg is a Data class");
            }
            addDataObject(argJson, argClass, argClassName, theObject, isReplyToClient, clientApiLevel);
        } else if (ReflectionUtils.isCallbackClass(argClass)) {
            if (Logger.timingEnabled && Logger.verboseEnabled) {
                Logger.verbose(LOG_TAG, "arg is a Listener");
            }
            // A listener is not serialised; only its type name with a null value is sent.
            addNull(argJson, argClassName);
        } else if (ReflectionUtils.isEnumType(argClass)) {
            if (Logger.timingEnabled && Logger.verboseEnabled) {
                Logger.verbose(LOG_TAG, "arg is an enum[" + argClass.getName() + "]");
            }
            addEnum(argJson, argClass, argClassName, theObject);
        } else if (ReflectionUtils.isExceptionClass(argClass)) {
            if (Logger.timingEnabled && Logger.verboseEnabled) {
                Logger.verbose(LOG_TAG, "arg is Exception [" + theObject + "]");
            }
            addException(argJson, argClassName, theObject);
        } else if (ReflectionUtils.isJsonArrayClass(argClass)) {
            if (Logger.timingEnabled && Logger.verboseEnabled) {
                Logger.verbose(LOG_TAG, "arg is JSONArray [" + theObject + "]");
            }
            addValue(argJson, argClassName, theObject);
        } else {
            throw new ApiException("API Only supports primitives, enums, Strings, JSON or Data derived classes - check ["
                    + argClass.getName() + "]");
        }
    }
    
    
    private static void addValue(JSONArray argJson, String argClassName, Object theObject) {
        JSONObject objJson = typeValue(argClassName, theObject);
        argJson.put(objJson);
    }

    private static void addNull(JSONArray argJson, String argClassName) {
        JSONObject objJson = typeValue(argClassName, null);
        argJson.put(objJson);
    }

    /**
     * The handler's JSONObject itself is placed in the message without copying. filterOutNewApis
     * is called only when this is a reply and the client level counts as legacy. A null data
     * object becomes a typed null.
     */
    private static void addDataObject(JSONArray argJson, Class<?> argClass, String argClassName,
            Object theObject, boolean isReplyToClient, int clientApiLevel) {
        JSONObject objJson;
        if (theObject != null) {
            InvocationHandler invocationHandler = Proxy.getInvocationHandler(theObject);
            objJson = ((DataObjectHandler) invocationHandler).getJson();
            if (isReplyToClient && ReflectionUtils.isLegacyApiLevel(clientApiLevel)) {
                if (Logger.infoEnabled) {
                    Logger.info(LOG_TAG, "Filtering out new APIs, clientApiLevel[" + clientApiLevel + "]");
                }
                ReflectionUtils.filterOutNewApis(argClass, theObject);
            } else {
                if (Logger.timingEnabled && Logger.verboseEnabled) {
                    Logger.verbose(LOG_TAG, ">> NOT Filtering out new APIs, isReplyToClient[" + isReplyToClient
                            + "] clientApiLevel[" + clientApiLevel + "]");
                }
            }
            objJson = typeValue(argClassName, objJson);
            argJson.put(objJson);
        } else { // If null then add the null to the array
            if (Logger.verboseEnabled) {
                Logger.verbose(LOG_TAG, "Data derived class [" + argClassName + "] is null");
            }
            addNull(argJson, argClassName);
        }
    }

    private static void addEnum(JSONArray argJson, Class<?> argClass, String argClassName, Object theObject) {
        JSONObject objJson;
        if (theObject != null) {
            // Rebuilds the constant from toString(), so toString() must return the constant's
            // name; otherwise Enum.valueOf throws IllegalArgumentException.
            Object theValue = Enum.valueOf((Class<Enum>) argClass, theObject.toString());
            objJson = typeValue(argClassName, theValue);
            argJson.put(objJson);
        } else {
            addNull(argJson, argClassName);
        }
    }
    
    /**
     * A non-null value must be an Exception, or the cast throws ClassCastException.
     */
    private static void addException(JSONArray argJson, String argClassName, Object theObject) {
        if (theObject != null) {
            Exception theException = (Exception) theObject;
            if (Logger.verboseEnabled) {
                Logger.verbose(LOG_TAG, "Exception type [" + theException.getClass().getName() + "] msg [" + theException.getMessage() + "]");
            }
            JSONObject objJson = exceptionObject(argClassName, theException);
            argJson.put(objJson);
        } else {
            addNull(argJson, argClassName);
        }
    }

    // Wraps a value in a single-entry JSON object keyed by its type name
    private static JSONObject typeValue(String argClassName, Object theObject) {
        // Null is stored as JSONObject.NULL so the type key stays in the object, e.g. a null
        // String argument becomes {"java.lang.String": null}.
        JSONObject objJson = new JSONObject();
        try {
            if (theObject != null) {
                objJson.put(argClassName, theObject); // Add the object/type pair
            } else {
                objJson.put(argClassName, JSONObject.NULL); // Add the null/type
                                                            // pair
            }
        } catch (JSONException e) {
            throw new ApiException(
                    "JSONException creating type-value object type[" + argClassName + "] value[" + theObject + "]", e);
        }
        return objJson;
    }
    
    /**
     * Stores the exception's class name, message and every stack frame (class, method, file,
     * line), with ste_total holding the frame count. If building this fails, the argument degrades
     * to a typed null so its slot in the args array is still filled.
     */
    private static JSONObject exceptionObject(String argClassName, Exception ex) {
        JSONObject objJson = new JSONObject();
        JSONObject exceptionsJson = new JSONObject();
        try {
            exceptionsJson.put("excep_type", ex.getClass().getName());
            exceptionsJson.put("excep_msg", ex.getMessage());
            StackTraceElement[] steArray = ex.getStackTrace();
            exceptionsJson.put("ste_total", steArray.length);
            JSONArray stackArray = new JSONArray();
            for (StackTraceElement ste : steArray) {
                JSONObject steJson = new JSONObject();
                steJson.put("ste_class", ste.getClassName());
                steJson.put("ste_method", ste.getMethodName());
                steJson.put("ste_file", ste.getFileName());
                steJson.put("ste_line", ste.getLineNumber());
                stackArray.put(steJson);
            }
            exceptionsJson.put("excep_stack", stackArray);
            
            objJson.put(argClassName, exceptionsJson);

        } catch (JSONException je) {
            if (Logger.errorEnabled) {
                Logger.errorWithCause(LOG_TAG, "Failed creating Exception object for [" + argClassName + "] [" + ex.getMessage() + "]", je);
            }
            objJson = typeValue(argClassName, null);
        }
        return objJson;
    }
}

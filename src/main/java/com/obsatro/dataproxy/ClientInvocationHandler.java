/*
 * Serves as the dynamic-proxy handler behind the API interfaces: toString, equals and hashCode are
 * answered locally, and other calls become outgoing messages. For such a call it takes the first
 * callback argument, registers it with the ClientCallbackRegistry it was given to get a request
 * ID, packs method and arguments as JSON and hands an ApiMessage to the transport. After close,
 * these calls are ignored and return null.
 */
package com.obsatro.dataproxy;

import com.obsatro.navapi.NavAppClient;
import com.obsatro.navapi.SdkInfo;
import com.obsatro.navui.api.ApiException;
import com.obsatro.navui.api.ApiMessage;
import com.obsatro.navui.api.logging.Logger;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Invocation handler that turns API method calls into messages for the transport.
 */
public class ClientInvocationHandler implements InvocationHandler
{
    private MessageListener transport;
    private ClientCallbackRegistry registry;
    private AtomicBoolean closed;

    public ClientInvocationHandler(MessageListener transport, ClientCallbackRegistry registry)
    {
        this.transport = transport;
        this.registry = registry;
        this.closed = new AtomicBoolean(false);
    }

    public void close()
    {
        // getAndSet lets only the first close run this block, even across threads; emptying the
        // registry makes later answers be dropped.
        if (!closed.getAndSet(true))
        {
            transport.onConnected();
            registry.clear();
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
    {
        // Stays null for API calls; their results come back through the listener via dispatch.
        Object ret = null;
        String methodName = method.getName();
        if (methodName.equals("toString"))
        {
            ret = findReturnTypeName(proxy.getClass());
        }
        else if (methodName.equals("equals"))
        {
            // Equality is identity with the proxy itself.
            ret = args[0] == proxy ? true : false;
        }
        else if (methodName.equals("hashCode"))
        {
            // Proxies of the same API interface share one hash, since it derives only from the
            // interface name.
            ret = 527 + findReturnTypeName(proxy.getClass()).hashCode();
        }
        else if (closed.get())
        {
            // the handler has been closed: the call is ignored
        }
        else
        {
            // Find the first callback object if we have one
            Object listener = null;
            for (Object arg : args)
            {
                if ((arg != null) && (ReflectionUtils.isCallbackClass(arg.getClass())))
                {
                    listener = arg;
                    break;
                }
            }

            // A call without a callback argument is rejected before anything is registered or
            // sent.
            if (listener == null)
            {
                throw new IllegalArgumentException("Listener must not be null");
            }

            if (! method.isAnnotationPresent(ApiCall.class))
            {
                throw new ApiException("API (" + methodName + ") is not annotated with an ApiType");
            }

            ApiCall api = method.getAnnotation(ApiCall.class);
            // Registering first yields the ID that the packed JSON carries, which dispatch later
            // uses to find this listener.
            int requestId = registry.register(api, listener);
            JSONObject json = ReflectionObjectBuilder.packJSONObject(requestId, method, args);

            if (Logger.debugEnabled) Logger.debug("ClientInvocationHandler", "serviceRequest for m[" + methodName + "] requestId[" + requestId + "]");
            transport.onMessage(new ApiMessage(json, SdkInfo.Version.apiLevel));
        }

        return ret;
    }

    /**
     * Finds a NavAppClient getter whose return type the proxy class implements, e.g. a
     * NavAppService proxy matches getService and yields that interface name; a class no getter
     * returns raises ApiException.
     */
    private static String findReturnTypeName(Class<?> clazz)
    {
        String name = null;
        Method[] methods = NavAppClient.class.getMethods();
        for (Method m : methods)
        {
            Class<?> c = m.getReturnType();

            if (c.isAssignableFrom(clazz))
            {
                name = c.getName();
                break;
            }
        }

        if (name == null)
        {
            throw new ApiException("NavAppClient does not have a method to return a '" + clazz.getName() + "'");
        }

        return name;
    }
}

package com.obsatro.navapi;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * The client interface to the navigation app.
 */
public interface NavAppClient {

	/**
	 * @return
	 * 		- The API interface for one-shot requests.
	 * @see OneShotRequests
	 */
	OneShotRequests getCallbacks();

	/**
	 * @return
	 * 			- The API interface for NavAppService calls.
	 * @see NavAppService
	 */
	NavAppService getService();

	/**
	 * @return
	 * 			- The route requests calls API interface
	 */
    RouteService getSession();
      
    /**
	 * Create a GeoPoint object.
	 *
	 * @param lat
	 *            - The latitude of the point on the globe.
	 * @param lon
	 *            - The longitude of the point on the globe.
	 *
	 * @return
	 *            - The GeoPoint representing the specified position.
	 *
	 * @see GeoPoint
	 */
	GeoPoint createPoint(double lat, double lon);

    /**
	 * Disconnect from the navigation app.
	 */
    void disconnect();

    /**
	 * The client factory that creates the implementation of this interface by reflection.
	 */
	static class Factory {
		private static final Class<?>[] constructorParams = {Context.class, NavAppListener.class};

		/**
		 * Create a NavAppClient.
		 *
		 * @param ctx               - The context instance
		 * @param navAppListener    - The listener for the client
		 *
		 * @param <T>               - The type of NavAppClient requested
		 *
		 * @return                  - The implementation of the NavAppClient interface.
		 */
		@SuppressWarnings("unchecked")
		public static<T extends NavAppClient> T create(Context ctx, NavAppListener navAppListener) {
			T instance = null;

			if(ctx == null) {
				throw new IllegalArgumentException("Context is null");
			}
			if(navAppListener == null) {
				throw new IllegalArgumentException("Listener is null");
			}

			try {
				Class<?> impl = Class.forName("com.obsatro.dataproxy.NavAppClientImpl");
				Constructor<?> ctor = impl.getConstructor(constructorParams);
				instance = (T) ctor.newInstance(ctx, navAppListener);

			} catch (ClassNotFoundException e) {
				throw new RuntimeException("Can't find an implementation for the NavAppClient interface", e);

			} catch (NoSuchMethodException e) {
				throw new RuntimeException("Can't find a valid constuctor for the NavAppClient implementation", e);

			} catch (IllegalArgumentException e) {
				throw new RuntimeException("Invalid arguments for the NavAppClient - library mismatch?", e);

			} catch (InstantiationException e) {
				throw new RuntimeException("Can't create the NavAppClient", e);

			} catch (IllegalAccessException e) {
				throw new RuntimeException("Can't access NavAppClient constructor", e);

			} catch (InvocationTargetException e) {
				throw new RuntimeException("Failed creating the NavAppClient - is NavApp installed?", e);
			}
			return instance;
		}
	}
}

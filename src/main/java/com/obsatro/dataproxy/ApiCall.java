package com.obsatro.dataproxy;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Defines an API's call type and how the callback argument is handled. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface ApiCall
{
    /** Identifies the API call type. */
    ApiType type();

    /** Defines the API call types per API. */
    enum ApiType
    {
        /**
         * A one-off call; its callback is registered under a new request ID.
         */
        ONESHOT,

        /** 
         * An API call type that registers a callback object.
         */
        REGISTER,

        /**
         * An API type that unregisters a previously registered callback object.
         */
        UNREGISTER,
    }
}

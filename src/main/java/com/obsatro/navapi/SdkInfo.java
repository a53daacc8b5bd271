/*
 * Reads the SDK's API level and version string once, from static fields of a class looked up by
 * name when Version is initialised. If that class is absent, the level falls back to 0 and the
 * version to "-1"; any other reflection failure throws RuntimeException, which surfaces as
 * ExceptionInInitializerError the first time Version is used.
 */
package com.obsatro.navapi;

/**
 * This class contains information about the SDK.
 */
public class SdkInfo
{
    public static class Version
    {
        /**
         * The API level the SDK provides.
         */
        public static final int apiLevel = loadApiLevel();

        /**
         * The SDK version.
         */
        @Deprecated
        public static final String sdkVersion = loadSdkVersion();

        private static int loadApiLevel()
        {
            int l;

            try
            {
                Class<?> k;
                k = Class.forName("com.obsatro.a.a.k");
                // Read as a static field (null receiver) and unboxed from Integer;
                // ClientInvocationHandler sends this value with every ApiMessage.
                l = (Integer) k.getField("API_LEVEL").get(null);
            }
            catch (ClassNotFoundException e)
            {
                // generated class not present
                l = 0;
            }
            catch (NoSuchFieldException e)
            {
                // A present class lacking the field counts as a build error instead of falling
                // back to a default.
                throw new RuntimeException(
                        "API_LEVEL field not found in generated code - check SDK/build.xml");
            }
            catch (IllegalArgumentException e)
            {
                throw new RuntimeException(
                        "Is API_LEVEL field non-static in generated code? - check SDK/build.xml");
            }
            catch (IllegalAccessException e)
            {
                throw new RuntimeException(
                        "Can't access API_LEVEL field in generated code - check SDK/build.xml");
            }
            return l;
        }

        private static String loadSdkVersion()
        {
            String s;

            try
            {
                Class<?> k;
                k = Class.forName("com.obsatro.a.a.k");
                // Same lookup as loadApiLevel, but the field must hold a String.
                s = (String) k.getField("SDK_VERSION").get(null);
            }
            catch (ClassNotFoundException e)
            {
                // generated class not present
                s = "-1";
            }
            catch (NoSuchFieldException e)
            {
                throw new RuntimeException(
                        "SDK_VERSION field not found in generated code - check SDK/build.xml");
            }
            catch (IllegalArgumentException e)
            {
                throw new RuntimeException(
                        "Is SDK_VERSION field non-static in generated code? - check SDK/build.xml");
            }
            catch (IllegalAccessException e)
            {
                throw new RuntimeException(
                        "Can't access SDK_VERSION field in generated code - check SDK/build.xml");
            }
            return s;
        }
    }
}

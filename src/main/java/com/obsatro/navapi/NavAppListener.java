package com.obsatro.navapi;

/**
 * The listener interface passed when creating a NavAppClient.
 * @see NavAppClient.Factory
 */
public interface NavAppListener
{
}

/*
 * Walks every network interface and answers true at the first one that is up and not loopback. It
 * answers false when there is none or on SocketException. Being up says nothing about whether a
 * host can be reached.
 */
package com.Velbelia.Sounds.Notification.Effects.Music.Ringtones;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells, without a Context, whether any network interface other than loopback is up.
 */
public class NetworkChecker
{
    public static boolean isAvailable()
    {
        try
        {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
        }
        return false;
    }
}

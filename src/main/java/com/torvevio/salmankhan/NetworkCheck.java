package com.torvevio.salmankhan;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether the device has a network interface that is up and is not loopback.
 */
public final class NetworkCheck
{
	private NetworkCheck()
	{
	}
	
	public static boolean isAvailable()
	{
		try
		{
			for(NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				// Loopback is always up, so it must not count as a network.
				if(networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch(SocketException e)
		{
			// no interface could be read
		}
		// An interface list that cannot be read counts as no network.
		return false;
	}
}

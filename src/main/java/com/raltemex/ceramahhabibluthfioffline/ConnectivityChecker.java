/*
 * Scans the network interfaces and answers true at the first one that is up and not loopback; this
 * shows that a link exists, not that the internet can be reached.
 */
package com.raltemex.ceramahhabibluthfioffline;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network: a network interface other than loopback that is up.
 */
public final class ConnectivityChecker
{
	private ConnectivityChecker()
	{
	}

	public static boolean isAvailable()
	{
		try
		{
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements())
			{
				final NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException e)
		{
			// An error on any interface ends the scan with false.
			e.printStackTrace();
		}
		return false;
	}
}

package com.ge.dspmicro.device.api.clientidentity;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

/**
 * Device helpers for the client identity.
 */
public class Utils {

	private Utils() {
	}

	/**
	 * Finds the MAC address of the device: that of the first network interface, by interface
	 * index, that is not a loopback or virtual interface and has a 6 byte hardware address.
	 *
	 * @return the address as six lower case hex pairs separated by ':', or "" if there is none
	 */
	public static String getDeviceMACAddress() {
		List<NetworkInterface> interfaces;
		try {
			Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
			if (all == null) {
				return "";
			}
			interfaces = Collections.list(all);
		} catch (SocketException e) {
			return "";
		}
		interfaces.sort(Comparator.comparingInt(NetworkInterface::getIndex));
		for (NetworkInterface ni : interfaces) {
			try {
				if (ni.isLoopback() || ni.isVirtual()) {
					continue;
				}
				byte[] mac = ni.getHardwareAddress();
				if (mac != null && mac.length == 6) {
					return formatMAC(mac);
				}
			} catch (SocketException e) {
				// interface gone meanwhile, try the next one
			}
		}
		return "";
	}

	static String formatMAC(byte[] mac) {
		List<String> pairs = new ArrayList<>();
		for (byte b : mac) {
			pairs.add(String.format("%02x", b));
		}
		return String.join(":", pairs);
	}
}

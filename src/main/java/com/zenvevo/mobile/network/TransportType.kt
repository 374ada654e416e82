/*
 * Transport kinds with display strings; find matches ignoring case and returns null when nothing
 * matches.
 */
package com.zenvevo.mobile.network

enum class TransportType constructor(val value: String) {
	NONE(""), WIFI("Wifi"), MOBILE("Mobile"), VPN("Vpn");

	companion object {
		fun find(value: String?): TransportType? {
			for (type in values()) {
				if (type.value.equals(value, true)) {
					return type
				}
			}

			return null
		}
	}
}

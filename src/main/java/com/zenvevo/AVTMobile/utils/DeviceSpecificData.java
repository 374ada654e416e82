package com.zenvevo.AVTMobile.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.mobile.util.SystemManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;

/**
 * Device facts sent with the install report and the ad requests, read once when it is built. A
 * value the device does not give is an empty string.
 */
public class DeviceSpecificData {
    private final String deviceUniqueId;
    private final String deviceOsNameVersion;
    private final String deviceIpAddress;
    private final String deviceMacAddress;
    private final String openUdid;
    private final String connectionType;
    private final String deviceLanguage;
    private final String simOperatorName;
    private final String simNetworkOperatorName;
    private final String deviceName;

    @SuppressLint("HardwareIds")
    DeviceSpecificData(Context context) {
        deviceUniqueId = orEmpty(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        deviceOsNameVersion = "Android " + Build.VERSION.RELEASE;
        deviceIpAddress = readIpAddress();
        deviceMacAddress = readMacAddress(context);
        openUdid = orEmpty(App.getInstance().getOpenUdid());
        connectionType = SystemManager.INSTANCE.connectionType(context).getValue();
        deviceLanguage = Locale.getDefault().getLanguage();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        simOperatorName = telephonyManager == null ? "" : orEmpty(telephonyManager.getSimOperatorName());
        simNetworkOperatorName = telephonyManager == null ? "" : orEmpty(telephonyManager.getNetworkOperatorName());
        deviceName = Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getDeviceUniqueId() {
        return deviceUniqueId;
    }

    public String getDeviceOsNameVersion() {
        return deviceOsNameVersion;
    }

    public String getDeviceIpAddress() {
        return deviceIpAddress;
    }

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    public String getOpenUdid() {
        return openUdid;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public String getDeviceLanguage() {
        return deviceLanguage;
    }

    public String getSimOperatorName() {
        return simOperatorName;
    }

    public String getSimNetworkOperatorName() {
        return simNetworkOperatorName;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * The first IPv4 address of an interface that is up and not the loopback.
     */
    private static String readIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // No readable interface: no address.
        }
        return "";
    }

    /**
     * Since Android 6 the system answers 02:00:00:00:00:00 instead of the real address.
     */
    @SuppressLint("HardwareIds")
    private static String readMacAddress(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return orEmpty(wifiManager.getConnectionInfo().getMacAddress());
        } catch (Exception e) {
            return "";
        }
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}

/*
 * Wraps Android system services for keyboard hiding and network inspection. Each call fetches the
 * service from the given Context afresh, so no state is kept between calls. connectionType maps
 * the active network onto TransportType, using NetworkCapabilities on API 23 and newer and legacy
 * NetworkInfo type names below that.
 */
package com.zenvevo.mobile.util

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.zenvevo.mobile.network.TransportType

internal object SystemManager {
    private fun inputManager(context: Context): InputMethodManager {
        return context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    private fun connectivityManager(context: Context): ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * When no view has focus, a new unattached View supplies the token, so the call is still made
     * without a null dereference.
     */
    fun hideKeyboard(activity: Activity) {
        inputManager(activity).hideSoftInputFromWindow((
                activity.currentFocus ?: View(activity)).windowToken, 0)
    }

    /**
     * Returns null, not false, when there is no active network.
     */
    fun isConnectedOrConnecting(context: Context): Boolean? =
        connectivityManager(context).activeNetworkInfo?.isConnectedOrConnecting

    fun connectionType(context: Context): TransportType {
        val connManager = connectivityManager(context)

        // Transports are tested in order Wi-Fi, cellular, VPN, so a network carrying both Wi-Fi
        // and VPN transports reports WIFI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = connManager.getNetworkCapabilities(connManager.activeNetwork)
            if (capabilities != null) {
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                    return TransportType.WIFI
                else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    return TransportType.MOBILE
                else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                    return TransportType.VPN
            }
        } else {
            // Only a connected network is classified here; its type name is compared
            // case-insensitively.
            if (connManager.activeNetworkInfo != null && connManager.activeNetworkInfo!!.isConnected) {
                if (connManager.activeNetworkInfo!!.typeName.equals("WIFI", ignoreCase = true))
                    return TransportType.WIFI
                else if (connManager.activeNetworkInfo!!.typeName.equals(
                        "MOBILE",
                        ignoreCase = true
                    )
                )
                    return TransportType.MOBILE
                else if (connManager.activeNetworkInfo!!.typeName.equals("VPN", ignoreCase = true))
                    return TransportType.VPN
            }
        }
        // Reached when there is no active or connected network, or its transport matches none of
        // the three checks.
        return TransportType.NONE
    }
}

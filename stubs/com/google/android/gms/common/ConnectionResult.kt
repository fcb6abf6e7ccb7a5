// Stand-in for Google Play services' ConnectionResult codes: the device service can't be had here.
package com.google.android.gms.common

class ConnectionResult {
    companion object {
        const val SUCCESS = 0
        const val SERVICE_MISSING = 1
    }
}

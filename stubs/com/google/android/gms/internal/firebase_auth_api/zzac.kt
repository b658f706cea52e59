// Stand-in for an outside class that cannot be had: zzb gives the message, "" for null.
package com.google.android.gms.internal.firebase_auth_api

object zzac {
    @JvmStatic
    fun zzb(message: String?): String = message ?: ""
}

// Stand-in for an outside class that cannot be had: a not-null check on its argument.
package com.google.android.gms.common.internal

object F_2 {
    @JvmStatic
    fun g(value: Any?): Any = value!!
}

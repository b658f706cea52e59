// Stand-in for an outside class that cannot be had: a task whose field `a` is its lock object.
package com.google.firebase.storage

class u_2 {
    @JvmField
    val a = Any()
}

// Stand-in for Anko's coroutine Ref: a weak reference whose invoke() gives the object back while it lives.
package org.jetbrains.anko.coroutines.experimental

import java.lang.ref.WeakReference
import kotlinx.coroutines.CancellationException

class Ref<out T : Any>(obj: T) {
    private val weakRef = WeakReference(obj)

    suspend operator fun invoke(): T = weakRef.get() ?: throw CancellationException("the referenced object is gone")
}

fun <T : Any> T.asReference() = Ref(this)

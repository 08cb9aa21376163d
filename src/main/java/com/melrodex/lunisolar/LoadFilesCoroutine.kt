/*
 * Coroutine body that reloads the fragment's file contents only when loadFiles is false, then
 * marks a reload pending and starts the background update.
 */
package com.melrodex.lunisolar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.coroutines.experimental.Ref

internal class LoadFilesCoroutine(
    private val fragment: NoteFragment,
    private val loadFiles: Boolean,
    private val ref: Ref<NoteFragment>
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Joining makes the reload finish before the background update begins.
        scope.launch {
            if (!loadFiles) fragment.reloadFileContents()
        }.join()

        // fragment postprocessing
        ref().reloadPending = true
        ref().startBackgroundUpdate()
    }
}

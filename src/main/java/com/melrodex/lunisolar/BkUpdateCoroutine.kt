package com.melrodex.lunisolar

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.coroutines.experimental.Ref

/**
 * Coroutine body that builds the day description, shows it and restores scroll; it stops when the
 * fragment has no text view.
 */
internal class BkUpdateCoroutine(
    private val fragment: NoteFragment,
    private val descr: AtomicReference<String?>,
    private val ref: Ref<NoteFragment>
) : suspend CoroutineScope.() -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val locJob = scope.launch {
            // A latitude of 360 or more means no usable location, so a fixed message
            // replaces the computed day description.
            descr.set(if (LunisolarActivity.latitude < 360) {
                fragment.describeDay(LunisolarActivity.calendar, LunisolarActivity.shortDate,
                    LunisolarActivity.latitude, LunisolarActivity.longitude)
            }
            else fragment.getString(R.string.no_loc_descr))
            // addition of a location
            val locM = LunisolarActivity.locationMode
            if (locM > 0 &&
                LunisolarActivity.latitude < 360)
                // Mode 1 puts the name before the description, mode 2 after it, mode 3 shows the
                // name alone; any other mode keeps the description.
                descr.set(when (locM) {
                    1 -> fragment.getLocationName() + (if (descr.get().isNullOrEmpty()) ""
                        else "\n\n" + descr.get())
                    2 -> if (descr.get().isNullOrEmpty()) fragment.getLocationName() else
                        descr.get() + "\n" + fragment.getLocationName()
                    3 -> fragment.getLocationName()
                    else -> descr.get() })
        }
        // Wait for the description to be built before the view reads it.
        locJob.join()

        val tv = ref().textView ?: return
        tv.text = descr.get()
        if (fragment.scrollPosition != 0) {
            when {
                !LunisolarActivity.honeycomb ->
                    ref().scrollView?.post { fragment.scrollView?.scrollTo(0, 0) }
                // In mode 2 the name sits below the text, so scroll is shifted by the change in
                // line count times line height.
                LunisolarActivity.locationMode == 2 ->
                    ref().scrollView?.post { fragment.scrollView?.scrollTo(0, fragment.scrollPosition -
                            tv.lineHeight * (fragment.lineCount - tv.lineCount)) }
            }
        }
    }
}

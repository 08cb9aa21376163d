// Stand-in for the Android support library's v7 AppCompatActivity: the framework's Activity, fragments and action bar do the work.
// As in the support library, the fragments can still be found in the activity's own onDestroy (the framework destroys them before it).
package android.support.v7.app

import android.app.Activity
import android.support.v4.app.FragmentManager

open class AppCompatActivity : Activity() {
    private var supportBar: ActionBar? = null
    private val attachedFragments = HashMap<Int, android.app.Fragment>()

    val supportFragmentManager: FragmentManager
        get() = FragmentManager(fragmentManager, if (isDestroyed) attachedFragments else null)

    val supportActionBar: ActionBar?
        get() {
            if (supportBar == null) supportBar = actionBar?.let { ActionBar(it) }
            return supportBar
        }

    override fun onAttachFragment(fragment: android.app.Fragment) {
        super.onAttachFragment(fragment)
        attachedFragments[fragment.id] = fragment
    }
}

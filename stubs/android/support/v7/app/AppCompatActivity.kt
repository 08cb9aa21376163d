// Stand-in for the Android support library's v7 AppCompatActivity: the framework's Activity, fragments and action bar do the work.
package android.support.v7.app

import android.app.Activity
import android.support.v4.app.FragmentManager

open class AppCompatActivity : Activity() {
    private var supportBar: ActionBar? = null

    val supportFragmentManager: FragmentManager
        get() = FragmentManager(fragmentManager)

    val supportActionBar: ActionBar?
        get() {
            if (supportBar == null) supportBar = actionBar?.let { ActionBar(it) }
            return supportBar
        }
}

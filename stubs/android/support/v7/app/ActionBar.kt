// Stand-in for the Android support library's v7 ActionBar: hands on to the framework's android.app.ActionBar and its tabs.
package android.support.v7.app

import android.graphics.drawable.Drawable
import android.support.v4.app.FragmentTransaction

class ActionBar(private val bar: android.app.ActionBar) {

    interface TabListener {
        fun onTabSelected(tab: Tab, ft: FragmentTransaction)
        fun onTabUnselected(tab: Tab, ft: FragmentTransaction)
        fun onTabReselected(tab: Tab, ft: FragmentTransaction)
    }

    class Tab(internal val tab: android.app.ActionBar.Tab) {
        val position: Int
            get() = tab.position

        fun setText(text: CharSequence) = apply { tab.text = text }

        fun setIcon(resId: Int) = apply { tab.setIcon(resId) }

        fun setTabListener(listener: TabListener) = apply {
            // Unlike AppCompat, which opens this transaction from the support fragment manager,
            // each callback here wraps the framework ActionBar's own transaction in a new
            // FragmentTransaction, which the framework commits after the callback if it holds any
            // change.
            tab.setTabListener(object : android.app.ActionBar.TabListener {
                override fun onTabSelected(t: android.app.ActionBar.Tab, ft: android.app.FragmentTransaction) =
                    listener.onTabSelected(this@Tab, FragmentTransaction(ft))

                override fun onTabUnselected(t: android.app.ActionBar.Tab, ft: android.app.FragmentTransaction) =
                    listener.onTabUnselected(this@Tab, FragmentTransaction(ft))

                override fun onTabReselected(t: android.app.ActionBar.Tab, ft: android.app.FragmentTransaction) =
                    listener.onTabReselected(this@Tab, FragmentTransaction(ft))
            })
        }
    }

    fun setBackgroundDrawable(drawable: Drawable?) = bar.setBackgroundDrawable(drawable)

    fun setDisplayShowHomeEnabled(show: Boolean) = bar.setDisplayShowHomeEnabled(show)

    fun setDisplayShowTitleEnabled(show: Boolean) = bar.setDisplayShowTitleEnabled(show)

    fun setNavigationMode(mode: Int) {
        bar.navigationMode = mode
    }

    fun newTab() = Tab(bar.newTab())

    fun addTab(tab: Tab) = bar.addTab(tab.tab)

    fun setSelectedNavigationItem(position: Int) = bar.setSelectedNavigationItem(position)

    companion object {
        const val NAVIGATION_MODE_STANDARD = android.app.ActionBar.NAVIGATION_MODE_STANDARD
        const val NAVIGATION_MODE_TABS = android.app.ActionBar.NAVIGATION_MODE_TABS
    }
}

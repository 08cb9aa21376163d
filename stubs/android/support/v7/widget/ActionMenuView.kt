// Stand-in for the Android support library's v7 ActionMenuView: the framework's android.widget.ActionMenuView does the work.
package android.support.v7.widget

import android.content.Context

class ActionMenuView(context: Context) : android.widget.ActionMenuView(context) {
    class LayoutParams(width: Int, height: Int) : android.widget.ActionMenuView.LayoutParams(width, height)
}

// Stand-in for the Android support library's v7 ActionMenuItemView, the view of one toolbar menu item.
package android.support.v7.view.menu

import android.content.Context
import android.widget.TextView

class ActionMenuItemView(context: Context) : TextView(context)

// Stand-in for the Android support library's v7 Toolbar: the framework's android.widget.Toolbar does the work.
package android.support.v7.widget

import android.content.Context
import android.util.AttributeSet

class Toolbar(context: Context, attrs: AttributeSet?) : android.widget.Toolbar(context, attrs) {
    class LayoutParams(width: Int, height: Int) : android.widget.Toolbar.LayoutParams(width, height)
}

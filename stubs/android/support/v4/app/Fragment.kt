// Stand-in for the Android support library's v4 Fragment: the framework's own android.app.Fragment does the work.
package android.support.v4.app

open class Fragment : android.app.Fragment()

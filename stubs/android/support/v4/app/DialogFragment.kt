// Stand-in for the Android support library's v4 DialogFragment: the framework's android.app.DialogFragment does the work.
package android.support.v4.app

/**
 * Unlike the support library's DialogFragment, this is not a subclass of the stub Fragment.
 */
open class DialogFragment : android.app.DialogFragment() {
    fun show(manager: FragmentManager, tag: String?) = show(manager.frameworkManager, tag)
}

// Stand-in for the Android support library's v4 FragmentManager: hands on to the framework's android.app.FragmentManager.
package android.support.v4.app

class FragmentManager(val frameworkManager: android.app.FragmentManager) {
    fun beginTransaction() = FragmentTransaction(frameworkManager.beginTransaction())

    fun findFragmentById(id: Int): Fragment? = frameworkManager.findFragmentById(id) as? Fragment

    fun findFragmentByTag(tag: String?): android.app.Fragment? = frameworkManager.findFragmentByTag(tag)
}

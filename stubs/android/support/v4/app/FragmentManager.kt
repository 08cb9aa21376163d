// Stand-in for the Android support library's v4 FragmentManager: hands on to the framework's android.app.FragmentManager.
package android.support.v4.app

/** [destroyedFragments]: the fragments by container that a destroyed activity last held. */
class FragmentManager(val frameworkManager: android.app.FragmentManager,
                      private val destroyedFragments: Map<Int, android.app.Fragment>? = null) {
    fun beginTransaction() = FragmentTransaction(frameworkManager.beginTransaction())

    fun findFragmentById(id: Int): Fragment? =
        (destroyedFragments?.get(id) ?: frameworkManager.findFragmentById(id)) as? Fragment

    /**
     * Returns the framework Fragment, unlike the support method, which returns its own Fragment.
     */
    fun findFragmentByTag(tag: String?): android.app.Fragment? = frameworkManager.findFragmentByTag(tag)
}

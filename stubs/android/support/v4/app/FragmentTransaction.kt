// Stand-in for the Android support library's v4 FragmentTransaction: hands on to the framework's android.app.FragmentTransaction.
package android.support.v4.app

class FragmentTransaction(private val transaction: android.app.FragmentTransaction) {
    fun add(containerViewId: Int, fragment: Fragment) = apply { transaction.add(containerViewId, fragment) }

    fun replace(containerViewId: Int, fragment: Fragment) = apply { transaction.replace(containerViewId, fragment) }

    fun remove(fragment: Fragment) = apply { transaction.remove(fragment) }

    fun commit() = transaction.commit()
}

// Stand-in for Koin 1.0's Android view models, which no registry here serves: the ViewModel comes
// from Koin 3 (io.insert-koin:koin-core-jvm) and is kept in the owner's ViewModelStore.
package org.koin.android.viewmodel.ext.android

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.core.context.GlobalContext

inline fun <reified T : ViewModel> ViewModelStoreOwner.viewModel(): Lazy<T> = lazy {
    ViewModelProvider(this, object : ViewModelProvider.Factory {
        override fun <VM : ViewModel> create(modelClass: Class<VM>): VM =
            modelClass.cast(GlobalContext.get().get<T>())!!
    }).get(T::class.java)
}

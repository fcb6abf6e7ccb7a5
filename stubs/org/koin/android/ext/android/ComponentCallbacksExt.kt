// Stand-in for Koin 1.0's Android start and injection, which no registry here serves: hands on to
// Koin 3 (io.insert-koin:koin-core-jvm).
package org.koin.android.ext.android

import android.content.ComponentCallbacks
import android.content.Context
import org.koin.core.KoinApplication
import org.koin.core.context.GlobalContext
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Starts Koin with the modules, and the context registered as a single, so that get() for a
 * Context resolves.
 */
fun ComponentCallbacks.startKoin(androidContext: Context, modules: List<Module>): KoinApplication =
    org.koin.core.context.startKoin { modules(listOf(module { single { androidContext } }) + modules) }

inline fun <reified T : Any> ComponentCallbacks.inject(): Lazy<T> = lazy { GlobalContext.get().get<T>() }

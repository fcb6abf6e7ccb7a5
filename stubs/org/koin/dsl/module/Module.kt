// Stand-in for Koin 1.0's module DSL, which no registry here serves: hands on to Koin 3's
// (io.insert-koin:koin-core-jvm), whose single, factory and get the app's module calls.
package org.koin.dsl.module

import org.koin.core.module.Module
import org.koin.dsl.module as koinModule

fun module(moduleDeclaration: Module.() -> Unit): Module = koinModule(moduleDeclaration = moduleDeclaration)

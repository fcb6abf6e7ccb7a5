// Stand-in for Koin 1.0's StandAloneContext, which no registry here serves: hands on to Koin 3
// (io.insert-koin:koin-core-jvm).
package org.koin.standalone

object StandAloneContext {
    fun stopKoin() = org.koin.core.context.stopKoin()
}

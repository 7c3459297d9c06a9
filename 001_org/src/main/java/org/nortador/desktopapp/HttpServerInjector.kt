/*
 * Resolves the HttpServer from Koin on first read of value and hands the constructor argument to
 * its definition; later reads reuse that instance.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.parametersOf
import org.koin.mp.KoinPlatformTools
import org.nortador.desktopapp.http.HttpServer

public class HttpServerInjector(params: Any?) : KoinComponent {
    /**
     * The lazy mode is Koin's platform default, which sets how concurrent first reads are
     * synchronized.
     */
    public val value: HttpServer by lazy(KoinPlatformTools.defaultLazyMode()) {
        val parameters = { parametersOf(params) }
        if (this is KoinScopeComponent)
            this.scope.get(null, parameters) else
    
            this.getKoin().scopeRegistry.rootScope.get(null, parameters)
    }
}

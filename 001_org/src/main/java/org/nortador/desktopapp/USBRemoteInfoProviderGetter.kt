/*
 * Wraps a Koin scope as a no-argument function that looks up USBRemoteInfoProvider on each call,
 * reusing the qualifier and parameter supplier given at construction.
 */
package org.nortador.desktopapp

class USBRemoteInfoProviderGetter(
    private val scope: org.koin.core.scope.Scope,
    private val qualifier: org.koin.core.qualifier.Qualifier?,
    private val parameters: (() -> org.koin.core.parameter.ParametersHolder)?
) : () -> org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider {
    override fun invoke(): org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider {
        return scope.get(org.nortador.desktopapp.coresdk.usb.USBRemoteInfoProvider::class, qualifier, parameters)
    }
}

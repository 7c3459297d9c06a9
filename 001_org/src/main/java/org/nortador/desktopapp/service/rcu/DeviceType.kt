package org.nortador.desktopapp.service.rcu

enum class DeviceType {
    Dongle,
    Rcu,
}

/*
 * Fixed catalogue of metric identities: each constant pairs the dotted meter name that Metric's
 * methods send to the registry with the kind of meter it is meant for. Metric uses only prop, so
 * the emitted name is whatever prop holds, even where it differs from the constant name, and
 * renaming a prop starts a separate series. Several props are prefixes of others, which matters
 * for prefix-based filters such as the one Metric installs.
 */
package org.nortador.desktopapp.metrics

import org.nortador.desktopapp.metrics.MetricType.COUNTER
import org.nortador.desktopapp.metrics.MetricType.GAUGE
import org.nortador.desktopapp.metrics.MetricType.TIMER

/**
 * Nothing ties type to the method used: Metric never reads it, so counterIncrement on a GAUGE
 * constant would still create a counter.
 */
enum class MetricName(
    /**
     * Enum name prop.
     */
    val prop: String,
    /**
     * Data type
     */
    val type: MetricType
) {
    // App metrics
    APP_STARTED("app.started", MetricType.COUNTER),

    // Agent metrics
    AGENT_ACTION_HANDLED("agent.action.handled", COUNTER),
    AGENT_INTENT_HANDLED("agent.intent.handled", COUNTER),

    // HTTP metrics
    HTTP_CLIENT_REQUESTS("http.client.requests", TIMER),
    /**
     * Emitted under system.metric, not resource, so search for these by their prop.
     */
    RESOURCE_HOOK_INIT_ERROR("system.metric.init.error", COUNTER),
    RESOURCE_HOOK_COLLECT_ERROR("system.metric.collect.error", COUNTER),

    // System metrics
    MEMORY_JVM_USAGE("memory.jvm.usage",GAUGE),
    /**
     * Gauges report the current value of the AtomicReference passed to gaugeValue, read each time
     * the registry samples it.
     */
    MEMORY_JVM_MAX("memory.jvm.max",GAUGE),
    MEMORY_JVM_COMMITTED("memory.jvm.committed",GAUGE),
    MEMORY_JVM_FREE("memory.jvm.free",GAUGE),
    MEMORY_NATIVE_ALLOCATED("memory.native.allocated", GAUGE),
    MEMORY_NATIVE_VIRTUAL("memory.native.virtual", GAUGE),
    HW_TOTAL_MEMORY("hw.memory.total", GAUGE),
    HW_VIRTUAL_MEMORY_MAX("hw.memory.virtual.max", GAUGE),
    HW_VIRTUAL_MEMORY_IN_USE("hw.memory.virtual.in.use", GAUGE),
    HW_AVAILABLE_MEMORY("hw.memory.available", GAUGE),
    /**
     * Declared COUNTER, unlike the hw.memory entries above, which are GAUGE.
     */
    HW_PROCESSOR("hw.processor", COUNTER),
    HW_SYSTEM("hw.system", COUNTER),
    HW_SOUNDCARD("hw.soundcard", COUNTER),
    OS_VERSION("os.version", COUNTER),

    // Xodus database
    XODUS_DATABASE_MIGRATION_SUCCEEDED("xodus.migrated.success", COUNTER),
    XODUS_DATABASE_MIGRATION_FAILED("xodus.migrated.failure", COUNTER),
    /**
     * xodus.migrated.failure is a prefix of this name, so a filter by that prefix also catches the
     * wiped case.
     */
    XODUS_DATABASE_MIGRATION_CRITICALLY_FAILED("xodus.migrated.failure.wiped", COUNTER),

    // App update
    UPDATE_CAPABILITIES("update.app.capabilities", COUNTER),
    UPDATE_NOTIFIED("update.app.notified", COUNTER),
    UPDATE_IGNORED("update.app.ignored", COUNTER),
    UPDATE_SUCCEEDED("update.app.success", COUNTER),
    UPDATE_FAILED("update.app.failure", COUNTER),
    APP_CRASH_RESTART("app.crash.restart", COUNTER),

    // App Error Metrics
    APP_ERROR_START("app.error.start", COUNTER),
    /**
     * app.error.start prefixes every start-error name below, so one prefix match covers them all
     * along with the plain APP_ERROR_START.
     */
    APP_ERROR_START_USB("app.error.start.usb", COUNTER),
    APP_ERROR_START_ACCESSIBILITY("app.error.start.accessibility", COUNTER),
    APP_ERROR_START_SERVER("app.error.start.server", COUNTER),
    APP_ERROR_START_HOOK_STARTUP("app.error.start.hook.startup", COUNTER),
    APP_ERROR_START_STORAGE("app.error.start.storage", COUNTER),
    APP_ERROR_START_SC_RUNNING("app.error.start.sc.running", COUNTER),
    APP_ERROR_START_ORIGIN_RUNNING("app.error.start.origin.running", COUNTER),
    APP_ERROR_START_WRONG_ARCHITECTURE("app.error.start.architecture", COUNTER),
    APP_ERROR_START_UNKNOWN_PRODUCT_TYPE("app.error.start.producttype", COUNTER),

    // Platform Error Metrics
    PLATFORM_ERROR_NATIVE_REGISTRATION("platform.error.native.registration", COUNTER),
    PLATFORM_ERROR_NATIVE_KEY("platform.error.native.key", COUNTER),
    PLATFORM_ERROR_NATIVE_VOLUME("platform.error.native.volume", COUNTER),
    PLATFORM_ERROR_HID_REGISTRATION("platform.error.hid.registration", COUNTER),
    PLATFORM_ERROR_WIN_USB_DRIVER("platform.error.win.usb.driver", COUNTER),
    PLATFORM_ERROR_RCU_FROZEN("platform.error.rcu.frozen", COUNTER),
    PLATFORM_ERROR_USB_MONITORING("platform.error.usb.monitoring", COUNTER),
    PLATFORM_ERROR_USB_OPERATION("platform.error.usb.operation", COUNTER),
    PLATFORM_ERROR_USB_CHECK("platform.error.usb.check", COUNTER),
    PLATFORM_ERROR_USB_REGISTRATION("platform.error.usb.registration", COUNTER),
    PLATFORM_ERROR_WINDOWS_USER32_LOCK_SCREEN("platform.error.windows.user32.lock.screen", COUNTER),

    // HTTP Error Metrics
    HTTP_ERROR_SOCKET_UNEXPECTED_MESSAGE("http.error.socket.unexpected.message", COUNTER),
    /**
     * This name nests internal after socket, so it does not share the prefix
     * http.error.socket.unexpected with the entry above.
     */
    HTTP_ERROR_INTERNAL_SOCKET_UNEXPECTED_MESSAGE("http.error.socket.internal.unexpected.message", COUNTER),
    HTTP_ERROR_CLOUD_CLIENT_CONNECTION("http.error.cloud.client.connection", COUNTER),
    /**
     * http.error.client.request does not start with http.client.requests, so Metric's deny filter
     * lets this counter through.
     */
    HTTP_ERROR_CLIENT_REQUEST("http.error.client.request", COUNTER),

    // RCU Metrics
    RCU_ERROR("rcu.error", COUNTER),
    RCU_IGNORED("rcu.ignored", COUNTER),

    // Agent Error Metrics
    AGENT_ERROR_ACTION("agent.error.action",COUNTER),
    AGENT_ERROR_INTENT("agent.error.intent",COUNTER),

    // Browser Error Metrics
    BROWSER_ERROR_OPEN("browser.error.open", COUNTER),
    BROWSER_ERROR_UPDATE("browser.error.update", COUNTER),

    // Chat Error Metrics
    CHAT_ERROR_FAILED_START("chat.error.failed.start", COUNTER),

    // Sound Error Metrics
    SOUND_ERROR_EFFECT("sound.error.effect", COUNTER),

    // Tts Metrics
    TTS_ERROR("tts.error", COUNTER),

}

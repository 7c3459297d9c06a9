/*
 * Supplies the app's user-facing texts as read-only properties whose getters look up their key in
 * the strings/strings resource bundle on every read, so no value is cached. A bundle for the JVM
 * default locale is loaded once, when the object is first touched. setLocale may later install a
 * second bundle for a chosen locale. Each lookup goes through getStringFromBundle, which uses the
 * chosen-locale bundle first and falls back to the default-locale bundle when no locale was set or
 * the key is missing there. Because reads are live, a setLocale call changes what every later
 * property read returns.
 */
package org.nortador.sharedui.res

import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle

/**
 * Being a Kotlin object, it has a single instance, so the chosen locale and both bundles are
 * shared process-wide by every caller.
 */
object Strings {
    /**
     * Base name passed to ResourceBundle.getBundle. With the standard lookup it resolves to
     * resources such as strings/strings_fr.properties for Locale.FRENCH, with the unsuffixed
     * strings/strings as the root of every locale's parent chain.
     */
    private const val BASE_NAME = "strings/strings"
    /**
     * Loaded during object initialization using Locale.getDefault() at that moment. If no bundle
     * is found, getBundle throws MissingResourceException and the first access to Strings fails.
     * Later changes to the JVM default locale do not reload it.
     */
    private val defaultBundle = ResourceBundle.getBundle(BASE_NAME)

    /**
     * Bundle installed by setLocale. It stays null until the first call, and while it is null
     * every lookup uses defaultBundle alone. Each call replaces it; nothing in this object sets it
     * back to null.
     */
    private var resourceBundle: ResourceBundle? = null

    /**
     * Each getter performs a fresh lookup instead of storing the text, so a read right after
     * setLocale already returns the new language. A key absent from both bundles makes the read
     * throw MissingResourceException rather than return an empty or placeholder string.
     */
    val UNKNOWN_COLOR: String get() = getStringFromBundle("unknown_color")

    val UNKNOWN_TOOL: String get() = getStringFromBundle("unknown_tool")

    /**
     * Like every property here, the text comes only from the bundle; the property name plays no
     * part in the lookup, only the key literal does.
     */
    val NORTADOR_ORIGIN: String get() = getStringFromBundle("nortador_origin")

    /**
     * Property names and keys usually match as lower-case snake case, but that is only a
     * convention. Renaming a property never renames its key, and editing a key literal needs the
     * same key in the properties files.
     */
    val DONGLE_NOT_CONNECTED: String get() = getStringFromBundle("dongle_not_connected")
    val WIFI_DISCONNECTION_ERROR: String get() = getStringFromBundle("wifi_disconnection_error")

    val USER_NOT_LOGGED_IN_ERROR_MESSAGE: String get() = getStringFromBundle("user_not_logged_in_error_message")
    val BROWSER_EXTENSION_NOT_DETECTED_ERROR_MESSAGE: String get() = getStringFromBundle("browser_extension_not_detected_error_message")

    /**
     * The ACCESSIBILITY_PERMISSIONS_ entries are three separate keys, so a message, its reminder
     * and its button label can be translated or changed independently.
     */
    val ACCESSIBILITY_PERMISSIONS_NOT_GRANTED_MESSAGE: String get() = getStringFromBundle("accessibility_permissions_not_granted_message")
    val ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_MESSAGE: String get() = getStringFromBundle("accessibility_permissions_restart_reminder_message")
    val ACCESSIBILITY_PERMISSIONS_RESTART_REMINDER_BUTTON: String get() = getStringFromBundle("accessibility_permissions_restart_reminder_button")
    val RESTART_FAILED_MESSAGE: String get() = getStringFromBundle("restart_failed_message")
    val USB_ACCESS_NOT_AVAILABLE_MESSAGE: String get() = getStringFromBundle("usb_access_not_available_message")
    val WEB_SERVER_START_SC_FAILED_MESSAGE: String get() = getStringFromBundle("web_server_start_sc_failed_message")
    val WEB_SERVER_START_UNKNOWN_FAILED_MESSAGE: String get() = getStringFromBundle("web_server_start_unknown_failed_message")
    /**
     * MIC_PERMISSIONS_NOT_GRANTED_MESSAGE and MIC_NOT_DETECTED have no declared type but are still
     * String, inferred from getStringFromBundle's return type. The same holds for
     * USER_WITHOUT_VALID_SUBSCRIPTION and the SCREEN_CAPTURE_ getters further down.
     */
    val MIC_PERMISSIONS_NOT_GRANTED_MESSAGE get() = getStringFromBundle("mic_permissions_not_granted_message")
    val MIC_NOT_DETECTED get() = getStringFromBundle("mic_not_detected")

    // Firmware Update Strings
    val FIRMWARE_UPDATE_AVAILABLE: String get() = getStringFromBundle("firmware_update_available")
    val FIRMWARE_UPDATE_INSTALL_NOW: String get() = getStringFromBundle("firmware_update_install_now")
    val FIRMWARE_UPDATE_REMIND_ME_LATER: String get() = getStringFromBundle("firmware_update_remind_me_later")
    val FIRMWARE_UPDATE_PROCESSING_MESSAGE: String get() = getStringFromBundle("firmware_update_processing_message")
    val FIRMWARE_UPDATE_FAILED_MESSAGE: String get() = getStringFromBundle("firmware_update_failed_message")
    val FIRMWARE_UPDATE_SUCCESSFUL_MESSAGE: String get() = getStringFromBundle("firmware_update_successful_message")

    // Software Update Strings
    val SOFTWARE_UPDATE_AVAILABLE_MESSAGE: String get() = getStringFromBundle("software_update_available_message")
    val SOFTWARE_UPDATE_SUCCESSFUL_MESSAGE: String get() = getStringFromBundle("software_update_successful_message")

    // Subscription Strings
    val USER_WITHOUT_VALID_SUBSCRIPTION get() = getStringFromBundle("user_without_valid_subscription")

    /**
     * Adding a property needs its key in at least the root strings file. Otherwise a locale with
     * no entry of its own, and a default locale with none, both end in MissingResourceException on
     * read.
     */
    val BATTERY_LOW_LEVEL_MESSAGE: String get() = getStringFromBundle("battery_low_level_message")

    // RCU strings
    val RCU_INACTIVE_NO_LOGIN: String get() = getStringFromBundle("rcu_inactive_no_login")
    val RCU_INACTIVE_WITHOUT_VALID_SUBSCRIPTION: String get() = getStringFromBundle("rcu_inactive_without_valid_subscription")
    val RCU_INSTALL_FIND_MY_REMOTE_MESSAGE: String get() = getStringFromBundle("rcu_install_find_my_remote_message")
    val RCU_INSTALL_FIND_MY_REMOTE_ACTION: String get() = getStringFromBundle("rcu_install_find_my_remote_action")

    /**
     * Titles and buttons for the two dialog kinds are separate keys, so a title's translation can
     * change without touching its button text.
     */
    val DIALOG_FATAL_ERROR_TITLE: String get() = getStringFromBundle("dialog_fatal_error_title")
    val DIALOG_INFORMATION_TITLE: String get() = getStringFromBundle("dialog_information_title")
    val DIALOG_FATAL_ERROR_BUTTON: String get() = getStringFromBundle("dialog_fatal_error_button")
    val DIALOG_INFORMATION_BUTTON: String get() = getStringFromBundle("dialog_information_button")

    val DIALOG_WRONG_ARCHITECTURE_MESSAGE: String get() = getStringFromBundle("dialog_wrong_architecture_message")
    val DIALOG_UNSUPPORTED_PRODUCT_TYPE_MESSAGE: String get() = getStringFromBundle("dialog_unsupported_product_type_message")
    val DIALOG_OTHER_INSTANCE_ORIGIN_MESSAGE: String get() = getStringFromBundle("dialog_other_instance_origin_message")
    val DIALOG_OTHER_INSTANCE_SC_MESSAGE: String get() = getStringFromBundle("dialog_other_instance_sc_message")
    val DIALOG_UNKNOWN_WEBSERVER_ERROR_MESSAGE: String get() = getStringFromBundle("dialog_unknown_webserver_error_message")
    val DIALOG_RCU_FROZEN_MESSAGE: String get() = getStringFromBundle("dialog_rcu_frozen_message")

    // Change language strings
    val CHANGE_LANGUAGE_MESSAGE: String get() = getStringFromBundle("change_language_message")
    val ALREADY_SET_LANGUAGE_MESSAGE: String get() = getStringFromBundle("already_set_language_message")

    // Crash message
    val DIALOG_CRASH_MESSAGE: String get() = getStringFromBundle("dialog_crash_message")

    // MacOS only
    val MACOS_STARTUP_ITEM_MESSAGE: String get() = getStringFromBundle("macos_startup_item_message")

    val EXIT_CONFIRMATION_MESSAGE: String get() = getStringFromBundle("exit_confirmation_message")
    val EXIT_CONFIRMATION_BUTTON_QUIT: String get() = getStringFromBundle("exit_confirmation_button_quit")
    val EXIT_CONFIRMATION_BUTTON_CANCEL: String get() = getStringFromBundle("exit_confirmation_button_cancel")

    // Widget strings
    val CHAT_TITLE: String get() = getStringFromBundle("chat_title")

    // Webview strings
    val CHATVIEW_DEBUG_MENU_RELOAD: String get() = getStringFromBundle("chatview_debug_menu_reload")
    val CHATVIEW_DEBUG_MENU_DEBUG: String get() = getStringFromBundle("chatview_debug_menu_debug")
    val SUPPORT_NOT_AVAILABLE: String get() = getStringFromBundle("support_not_available")
    val SUPPORT_CLOSE: String get() = getStringFromBundle("support_close")

    // Error message strings
    val BROWSER_AGENT_ERROR_UNAVAILABLE: String get() = getStringFromBundle("browser_agent_error_unavailable")
    val FEEDBACK_AGENT_FEEDBACK_MESSAGE: String get() = getStringFromBundle("feedback_agent_feedback_message")
    val PERSONALITY_AGENT_LOCATION_API_ERROR: String get() = getStringFromBundle("personality_agent_location_api_error")
    val VOLUME_AGENT_BLOCKED_EXTERNAL_HDMI_CEC: String get() = getStringFromBundle("volume_agent_blocked_external_hdmi_cec")

    // Extended timers strings
    val EXTENDED_TIMERS_CANT_DO_THAT: String get() = getStringFromBundle("extended_timer_error_cant_do")
    val EXTENDED_TIMER_DURATION_TOO_LONG: String get() = getStringFromBundle("extended_timer_duration_too_long")
    /**
     * Reads extended_timer_extend_duration_missing, whose wording differs from the property name,
     * as EXTENDED_TIMERS_CANT_DO_THAT above reads extended_timer_error_cant_do. Search by key, not
     * by property name, when editing the properties files.
     */
    val EXTENDED_EXTEND_TIMER_DURATION_MISSING: String get() = getStringFromBundle("extended_timer_extend_duration_missing")
    val EXTENDED_TIMER_ALREADY_PAUSED: String get() = getStringFromBundle("extended_timer_already_paused")
    val EXTENDED_TIMER_ALREADY_RUNNING: String get() = getStringFromBundle("extended_timer_already_running")
    val EXTENDED_TIMER_MAX_ALREADY_RUNNING: String get() = getStringFromBundle("extended_timer_max_already_running")
    val EXTENDED_TIMER_ALREADY_SHOWN: String get() = getStringFromBundle("extended_timer_already_shown")
    val EXTENDED_TIMER_ALREADY_HIDE: String get() = getStringFromBundle("extended_timer_already_hide")
    val EXTENDED_TIMER_BATHROOM_THEME: String get() = getStringFromBundle("extended_timer_bathroom_theme")
    val EXTENDED_TIMER_SNACK_THEME: String get() = getStringFromBundle("extended_timer_snack_theme")
    val EXTENDED_TIMER_FOCUS_THEME: String get() = getStringFromBundle("extended_timer_focus_theme")

    // Intent Handler strings (blocked events)
    val CLOSE_TABS_INTENT_HANDLER_BLOCKED_SELECT_TAB: String get() = getStringFromBundle("close_tabs_intent_handler_blocked_select_tab")
    val CLOSE_TABS_INTENT_HANDLER_BLOCKED_TABS_CLOSED: String get() = getStringFromBundle("close_tabs_intent_handler_blocked_tabs_closed")
    val CLOSE_TABS_INTENT_HANDLER_BLOCKED_TAB_NOT_FOUND: String get() = getStringFromBundle("close_tabs_intent_handler_blocked_tab_not_found")
    val OPEN_BOOKMARK_INTENT_HANDLER_RENDER_BLOCKED_TITLE: String get() = getStringFromBundle("open_bookmark_intent_handler_render_blocked_title")
    val OPEN_INTENT_HANDLER_BLOCKED_SITE_NOT_FOUND: String get() = getStringFromBundle("open_intent_handler_blocked_site_not_found")
    val WEATHER_INTENT_HANDLER_BLOCKED_WEATHER_URL_NOT_FOUND: String get() = getStringFromBundle("weather_intent_handler_blocked_weather_url_not_found")

    // Shortcut strings
    val SHORTCUT_SERVICE_MESSAGE_NOT_AVAILABLE: String get() = getStringFromBundle("shortcut_service_message_not_available")
    val SHORTCUT_SERVICE_LINK_NOT_AVAILABLE: String get() = getStringFromBundle("shortcut_service_link_not_available")
    val SHORTCUT_SERVICE_NO_LAST_COMMAND: String get() = getStringFromBundle("shortcut_service_no_last_command")

    // Common strings
    val LOG_IN: String get() = getStringFromBundle("log_in")
    val LOG_OUT: String get() = getStringFromBundle("log_out")
    /**
     * Holds a single word, not a sentence. Any joining with surrounding text happens outside this
     * object, so its translation has to make sense on its own.
     */
    val OF_PREPOSITION: String get() = getStringFromBundle("of_preposition")
    val ENABLE: String get() = getStringFromBundle("enable")
    val ALLOW: String get() = getStringFromBundle("allow")
    val GET_HELP: String get() = getStringFromBundle("get_help")
    val INSTALL: String get() = getStringFromBundle("install")
    val QUIT: String get() = getStringFromBundle("quit")
    val CHANGE_REGION: String get() = getStringFromBundle("change_region")

    // Menubar strings
    val TERMS_AND_CONDITIONS: String get() = getStringFromBundle("terms_and_conditions")
    val PRIVACY_POLICY: String get() = getStringFromBundle("privacy_policy")
    val DIAGNOSTIC: String get() = getStringFromBundle("diagnostic")

    // Support view
    val SUPPORT_INFORMATION: String get() = getStringFromBundle("support_information")

    // FTUE strings
    val FTUE_HI_NORTADOR: String get() = getStringFromBundle("ftue_hi_nortador")
    val FTUE_DONGLE_PROMPT: String get() = getStringFromBundle("ftue_dongle_prompt")
    val FTUE_LOG_IN_PROMPT: String get() = getStringFromBundle("ftue_log_in_prompt")
    val FTUE_WERE_HERE: String get() = getStringFromBundle("ftue_were_here")
    val FTUE_REMIND_ME_LATER_BUTTON: String get() = getStringFromBundle("ftue_remind_me_later_button")
    val FTUE_FIND_US: String get() = getStringFromBundle("ftue_find_us")
    val FTUE_DONT_SHOW_AGAIN_BUTTON: String get() = getStringFromBundle("ftue_dont_show_again_button")
    val FTUE_FINISH_BUTTON: String get() = getStringFromBundle("ftue_finish_button")

    // Timer strings
    val TIMER_RESUME: String get() = getStringFromBundle("extended_timer_resume_cta")
    /**
     * The TIMER_ properties read extended_timer_*_cta keys, not timer_* keys, so the property and
     * key prefixes differ across this whole group.
     */
    val TIMER_RESTART: String get() = getStringFromBundle("extended_timer_restart_cta")
    val TIMER_PAUSE: String get() = getStringFromBundle("extended_timer_pause_cta")
    val TIMER_HIDE: String get() = getStringFromBundle("extended_timer_hide_cta")
    val TIMER_COMPACT: String get() = getStringFromBundle("extended_timer_compact_cta")
    /**
     * Reads extended_timer_expand_cta although the property says MAXIMIZE; TIMER_DISAMBIGUATION
     * below likewise reads extended_timer_which.
     */
    val TIMER_MAXIMIZE: String get() = getStringFromBundle("extended_timer_expand_cta")
    val TIMER_CANCEL: String get() = getStringFromBundle("extended_timer_cancel_cta")
    val TIMER_DISAMBIGUATION: String get() = getStringFromBundle("extended_timer_which")

    // Toolbar hint strings
    val TOOLBAR_ICON_HINT_CHAT_BUTTON: String get() = getStringFromBundle("toolbar_icon_hint_chat_button")
    val TOOLBAR_ICON_HINT_HELP_BUTTON: String get() = getStringFromBundle("toolbar_icon_hint_help_button")
    val TOOLBAR_ICON_HINT_EXPLORE_BUTTON: String get() = getStringFromBundle("toolbar_icon_hint_explore_button")
    val TOOLBAR_ICON_HINT_FIND_MY_REMOTE_BUTTON: String get() = getStringFromBundle("toolbar_icon_hint_find_my_remote_button")
    val TOOLBAR_ICON_HINT_ACCOUNT_BUTTON: String get() = getStringFromBundle("toolbar_icon_hint_account_button")
    val TOOLBAR_ICON_HINT_TEACHER_TOOLKIT_BUTTON: String get() = getStringFromBundle("toolbar_icon_hint_teacher_toolkit_button")

    // Toolbar Account menu
    val TOOLBAR_PROFILE_MENU_OPTION: String get() = getStringFromBundle("toolbar_profile_menu_option")

    // Open In New Tab Intent strings
    val OPEN_LINK_REMINDER: String get() = getStringFromBundle("open_link_reminder")

    // Splashscreen strings
    val SPLASHSCREEN_WELCOME_TEXT: String get() = getStringFromBundle("splashscreen_welcome_text")

    // Region picker strings
    val SELECT_REGION_DETAIL: String get() = getStringFromBundle("select_region_detail")
    val SELECT_REGION_CONFIRM_DETAIL: String get() = getStringFromBundle("select_region_confirm_detail")
    val SAVE_CTA: String get() = getStringFromBundle("save_cta")
    val PROCEED_CTA: String get() = getStringFromBundle("proceed_cta")
    val CANCEL_CTA: String get() = getStringFromBundle("cancel_cta")
    /**
     * The key is login_wrong_region_error, without the _message ending that the property name
     * carries.
     */
    val LOGIN_WRONG_REGION_ERROR_MESSAGE: String get() = getStringFromBundle("login_wrong_region_error")
    val SELECT_CTA: String get() = getStringFromBundle("select_cta")
    /**
     * Region display names come from the bundle too, so each locale can spell them differently;
     * nothing here relates them to any region code.
     */
    val USA_REGION_NAME: String get() = getStringFromBundle("usa_region")
    val UK_EU_REGION_NAME: String get() = getStringFromBundle("uk_eu_region")

    // Troubleshooter strings
    val INAPPROPRIATE: String get() = getStringFromBundle("inappropriate")
    val CLICK: String get() = getStringFromBundle("click")

    // Suggestions strings
    val SUGGESTION_SET_REMINDERS_SUFFIX: String get() = getStringFromBundle("suggestion_set_reminders_suffix")
    /**
     * PREFIX, SUFFIX and INFIX values are returned as separate fragments. This object never joins
     * them, so spaces and punctuation between parts depend on the stored text and on whoever
     * combines them.
     */
    val SUGGESTION_SET_SHORTCUTS_SUFFIX: String get() = getStringFromBundle("suggestion_set_shortcuts_suffix")
    val SUGGESTION_TRY_NORTADOR_PREFIX: String get() = getStringFromBundle("suggestion_try_nortador_prefix")
    val SUGGESTION_ANNOTATIONS: String get() = getStringFromBundle("suggestion_annotations")
    val SUGGESTION_SPOTLIGHT: String get() = getStringFromBundle("suggestion_spotlight")
    val SUGGESTION_WEATHER: String get() = getStringFromBundle("suggestion_weather")
    val SUGGESTION_TIMER: String get() = getStringFromBundle("suggestion_timer")
    val SUGGESTION_VOLUME_PREFIX: String get() = getStringFromBundle("suggestion_volume_prefix")
    val SUGGESTION_VOLUME_SUFFIX: String get() = getStringFromBundle("suggestion_volume_suffix")
    /**
     * Reads suggestion_try_saying, a key that does not end in _prefix as the property name
     * suggests.
     */
    val SUGGESTION_SAYING_PREFIX: String get() = getStringFromBundle("suggestion_try_saying")
    val SUGGESTION_YOUTUBE_SEARCH: String get() = getStringFromBundle("suggestion_youtube_search")
    /**
     * suggestion_chat_1 and suggestion_chat_2 are independent keys. A third variant needs a new
     * key in the properties files and a new property here.
     */
    val SUGGESTION_CHAT_1: String get() = getStringFromBundle("suggestion_chat_1")
    val SUGGESTION_CHAT_2: String get() = getStringFromBundle("suggestion_chat_2")
    val SUGGESTION_GOOGLE_SEARCH: String get() = getStringFromBundle("suggestion_google_search")
    val SUGGESTION_ZOOM: String get() = getStringFromBundle("suggestion_zooom")
    val SUGGESTION_OPEN: String get() = getStringFromBundle("suggestion_open")
    val SUGGESTION_TOO_MANY_TABS_PREFIX: String get() = getStringFromBundle("suggestion_too_many_tabs_prefix")
    val SUGGESTION_TOO_MANY_TABS_SUFFIX: String get() = getStringFromBundle("suggestion_too_many_tabs_suffix")
    val SUGGESTION_JOKE_PREFIX: String get() = getStringFromBundle("suggestion_joke_prefix")
    val SUGGESTION_JOKE_SUFFIX: String get() = getStringFromBundle("suggestion_joke_suffix")

    // Dynamic suggestions strings
    val SUGGESTION_HELP_INFIX: String get() = getStringFromBundle("suggestion_help_infix")
    val SUGGESTION_HELP_SUFFIX: String get() = getStringFromBundle("suggestion_help_suffix")
    val SUGGESTION_CHAT_OPEN_INFIX: String get() = getStringFromBundle("suggestion_chat_open_infix")
    val SUGGESTION_CHAT_OPEN_SUFFIX: String get() = getStringFromBundle("suggestion_chat_open_suffix")
    val SUGGESTION_CHAT_CLOSE_INFIX: String get() = getStringFromBundle("suggestion_chat_close_infix")
    val SUGGESTION_CHAT_CLOSE_SUFFIX: String get() = getStringFromBundle("suggestion_chat_close_suffix")
    val SUGGESTION_STOP_TIMER_PREFIX: String get() = getStringFromBundle("suggestion_stop_timer_prefix")
    val SUGGESTION_STOP_TIMER_SUFFIX: String get() = getStringFromBundle("suggestion_stop_timer_suffix")
    /**
     * Mute and unmute have their own infixes but share one suffix key, so a change to
     * SUGGESTION_MUTE_SUFFIX affects both phrasings.
     */
    val SUGGESTION_MUTE_INFIX: String get() = getStringFromBundle("suggestion_mute_infix")
    val SUGGESTION_UNMUTE_INFIX: String get() = getStringFromBundle("suggestion_unmute_infix")
    val SUGGESTION_MUTE_SUFFIX: String get() = getStringFromBundle("suggestion_mute_suffix")
    val SUGGESTION_SHOW_WINDOWS_PREFIX: String get() = getStringFromBundle("suggestion_show_windows_prefix")
    val SUGGESTION_SHOW_WINDOWS_SUFFIX: String get() = getStringFromBundle("suggestion_show_windows_suffix")
    val SUGGESTION_LOCK_SCREEN_PREFIX: String get() = getStringFromBundle("suggestion_lock_screen_prefix")
    val SUGGESTION_LOCK_SCREEN_SUFFIX: String get() = getStringFromBundle("suggestion_lock_screen_suffix")

    // Transcription mode strings
    val SESSION_TRANSCRIPTION_MODE_END: String get() = getStringFromBundle("session_transcription_mode_end")
    /**
     * The session and web transcription modes each get their own active and end messages, while
     * the dismiss, hint and error texts below are shared by both.
     */
    val SESSION_TRANSCRIPTION_MODE_ACTIVE: String get() = getStringFromBundle("session_transcription_mode_active")
    val WEB_TRANSCRIPTION_MODE_END: String get() = getStringFromBundle("web_transcription_mode_end")
    val WEB_TRANSCRIPTION_MODE_ACTIVE: String get() = getStringFromBundle("web_transcription_mode_active")
    val TRANSCRIPTION_MODE_ACTIVE_DISMISS: String get() = getStringFromBundle("transcription_mode_active_dismiss")
    val TRANSCRIPTION_MODE_HINT: String get() = getStringFromBundle("transcription_mode_hint")
    val TRANSCRIPTION_MODE_ERROR_EMPTY_TRANSCRIPT: String get() = getStringFromBundle("transcription_mode_error_empty_transcript")
    val TRANSCRIPTION_MODE_ERROR_SENDING_TRANSCRIPT: String get() = getStringFromBundle("transcription_mode_error_sending_transcript")

    // Screen capture strings
    val SCREEN_CAPTURE_MESSAGE get() = getStringFromBundle("screen_capture_message")
    /**
     * Like the other getters, these untyped properties return String and re-read the bundle on
     * each access.
     */
    val SCREEN_CAPTURE_PROCESS_MESSAGE get() = getStringFromBundle("screen_capture_process_message")
    val SCREEN_CAPTURE_ACTION get() = getStringFromBundle("screen_capture_action")
    val SCREEN_CAPTURE_SEARCH get() = getStringFromBundle("screen_capture_search")
    val SCREEN_CAPTURE_COPY_DESCRIPTION get() = getStringFromBundle("screen_capture_copy_description")
    val SCREEN_CAPTURE_COPY_TRANSCRIPTION get() = getStringFromBundle("screen_capture_copy_transcription")
    val SCREEN_CAPTURE_SEARCHING get() = getStringFromBundle("screen_capture_searching")
    /**
     * Resolves a bundle for locale through getBundle's candidate chain; for fr_CA it tries
     * strings_fr_CA, then strings_fr, then the root strings. If only the root matches, it first
     * tries the default locale's candidates. If nothing at all is found, it throws
     * MissingResourceException before the assignment, so the previous resourceBundle stays in
     * place.
     */
    fun setLocale(locale: Locale) {
        resourceBundle = ResourceBundle.getBundle(BASE_NAME, locale)
    }

    /**
     * Returns the text for id, trying resourceBundle first and defaultBundle second. Example:
     * after setLocale(Locale.GERMAN), if quit is absent from strings_de and from the root but
     * present in the default-locale bundle, getString throws MissingResourceException and the
     * catch returns the default bundle's value. There is no empty-string fallback; a failure in
     * defaultBundle reaches the property reader.
     */
    private fun getStringFromBundle(id: String): String {
        // The safe call makes run yield null when no locale was chosen, which keeps that case
        // apart from a failed lookup, which the catches handle.
        var localizedString = resourceBundle?.run {
            // Inside run the receiver is resourceBundle, so this getString searches the
            // chosen-locale bundle and its parent chain.
            try {
                getString(id)
            } catch (e: NullPointerException) {
                // Uses the same fallback as the missing-key branch. An exception thrown by this
                // second lookup is not caught and leaves the method.
                defaultBundle.getString(id)
            } catch (e: MissingResourceException) {
                // The key is absent from the chosen bundle and all its parents, so the lookup is
                // retried in defaultBundle, whose own MissingResourceException propagates.
                defaultBundle.getString(id)
            }
        }

        // The value is null here only when run was skipped because setLocale was never called,
        // since a successful bundle lookup yields a non-null String.
        if (localizedString == null) {
            localizedString = defaultBundle.getString(id)
        }

        // Non-null here: the value is either from the chosen bundle or from the fallback, or an
        // exception has already been thrown.
        return localizedString
    }
}

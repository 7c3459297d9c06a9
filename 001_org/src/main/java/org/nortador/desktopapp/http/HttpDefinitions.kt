/*
 * Path constants for HTTP routes: login and logout callbacks, health, diagnostics, window and quit
 * commands, and a WebSocket path for IPC.
 */
package org.nortador.desktopapp.http

const val INTERNAL_LOGIN_URL_ROUTE = "/login"
const val LOGIN_COMPLETED_ROUTE = "/authcompleted"
const val LOGOUT_COMPLETED_ROUTE = "/logoutcompleted"
const val HEALTH_ROUTE = "/health"
const val DIAGNOSTIC_ROUTE = "/diagnostic"
/**
 * This differs from DIAGNOSTIC_ROUTE only by the trailing s, and DIAGNOSTIC_UPLOAD_LOGS_ROUTE sits
 * under it.
 */
const val DIAGNOSTIC_FULL_ROUTE = "/diagnostics"
const val DIAGNOSTIC_UPLOAD_LOGS_ROUTE = "/diagnostics/logs"
const val WORKFLOWS_ROUTE = "/workflows"
const val BRING_TO_FRONT = "/bringtofront"
const val BRING_DA_TO_FRONT = "/bringdatofront"
const val HIDE_DA = "/hideda"
const val QUIT_DA = "/quitda"
const val LOGOUT_DA = "/logoutda"
const val GET_DA_PID = "/getdapid"
const val OPEN_ABOUT_DA = "/openaboutda"
const val IPC_WEBSOCKET_PATH = "/ipc"

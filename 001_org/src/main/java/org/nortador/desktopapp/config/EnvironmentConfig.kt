/*
 * Holds one set of deployment settings as a single immutable value: region, identity and user pool
 * IDs, auth client and domain, teacher portal URLs, allowed server hosts and several service URLs.
 */
package org.nortador.desktopapp.config

/**
 * Every field is required because none has a default, so a loader must supply all of them; as a
 * data class, equal field values compare equal and copy() can change single fields.
 */
data class EnvironmentConfig(
    val region: String,
    val credentialsIdentityPoolId: String,
    val authUserPoolId: String,
    val authClientId: String,
    val authDomain: String,
    val teacherPortalBaseUrl: String,
    val teacherPortalRedirectUrl: String,
    val teacherPortalLogoutRedirectUrl: String,
    val teacherPortalErrorRedirectUrl: String,
    val teacherPortalRegionErrorRedirectUrl: String,
    val serverAllowedHosts: List<String>,
    val cloudUrl: String,
    val s3BucketForErrors: String,
    val workflowsUrl: String,
    val chatUrl: String,
    val nortadorRestServicesUrl: String,
    val dongleFirmwareVersionUrl: String,
    val rcuFirmwareVersionUrl: String,
    val helpUrl: String,
    val exploreUrl: String,
    val ttsUrl: String,
)

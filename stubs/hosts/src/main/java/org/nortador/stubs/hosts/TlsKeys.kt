// Stand-in support (not a host of the program): the self-signed certificate for "localhost" that
// the sign-in stand-in serves HTTPS with (the program builds https://{authDomain}/... URLs), and a
// trust store (the JDK's CAs plus that certificate) to start the program with:
//   -Djavax.net.ssl.trustStore=<work>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
package org.nortador.stubs.hosts

import java.io.File
import java.security.KeyStore
import mu.KotlinLogging

class TlsKeys(workDir: File) {
    private val logger = KotlinLogging.logger {}

    val keyStoreFile = File(workDir, "keystore.p12")
    val trustStoreFile = File(workDir, "truststore.p12")
    val keyStore: KeyStore

    init {
        workDir.mkdirs()
        // Kept across starts, so a program started with the trust store stays valid.
        if (!keyStoreFile.exists() || !trustStoreFile.exists()) {
            keyStoreFile.delete()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val result = runProcess(
                listOf(
                    keytool, "-genkeypair", "-alias", KEY_ALIAS, "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", keyStoreFile.path,
                    "-storepass", PASSWORD, "-keypass", PASSWORD,
                ),
            )
            check(result != null && result.exitCode == 0) { "keytool failed: ${result?.stderr}" }
            writeTrustStore()
            logger.info { "Created $keyStoreFile and $trustStoreFile" }
        }
        keyStore = KeyStore.getInstance("PKCS12").apply {
            keyStoreFile.inputStream().use { load(it, PASSWORD.toCharArray()) }
        }
    }

    private fun writeTrustStore() {
        val own = KeyStore.getInstance("PKCS12").apply {
            keyStoreFile.inputStream().use { load(it, PASSWORD.toCharArray()) }
        }
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        val cacerts = File(System.getProperty("java.home"), "lib/security/cacerts")
        if (cacerts.exists()) {
            val jdk = KeyStore.getInstance(KeyStore.getDefaultType())
            cacerts.inputStream().use { jdk.load(it, null) }
            jdk.aliases().toList().filter { jdk.isCertificateEntry(it) }.forEach {
                trust.setCertificateEntry(it, jdk.getCertificate(it))
            }
        }
        trust.setCertificateEntry(KEY_ALIAS, own.getCertificate(KEY_ALIAS))
        trustStoreFile.outputStream().use { trust.store(it, PASSWORD.toCharArray()) }
    }

    companion object {
        const val KEY_ALIAS = "nortador-stub-hosts"
        const val PASSWORD = "changeit"
    }
}

// Stand-in for the portal https://portal.example/, which can't be had here: an HTTPS server on
// 127.0.0.1:443 that answers GET /apk/info/ with the release it is started with, and 404 elsewhere.
// Its certificate for portal.example is made by keytool when it starts, and this JVM trusts it.
// stubs/hosts, given to the JVM as jdk.net.hosts.file, points portal.example at 127.0.0.1.
package com.drarirex.webview.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class Portal private constructor(private val server: HttpsServer) {
    fun stop() = server.stop(0)

    companion object {
        private const val PASSWORD = "portal"

        /** Serves the release: its version, the minimum version still allowed and its download url. */
        fun start(version: String, minRequiredVersion: String, url: String): Portal {
            val context = sslContext()
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
            val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
            server.httpsConfigurator = HttpsConfigurator(context)
            val info = """{"available": true, "version": ${quote(version)}, """ +
                """"min_required_version": ${quote(minRequiredVersion)}, "url": ${quote(url)}}"""
            server.createContext("/") { exchange ->
                val found = exchange.requestMethod == "GET" && exchange.requestURI.path == "/apk/info/"
                val body = (if (found) info else "Not found").toByteArray()
                exchange.responseHeaders.add("Content-Type", if (found) "application/json" else "text/plain")
                exchange.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            server.start()
            return Portal(server)
        }

        private fun quote(value: String) = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

        // A new key pair and self-signed certificate for portal.example, trusted by this JVM's HTTPS.
        private fun sslContext(): SSLContext {
            val file = File.createTempFile("portal", ".p12").apply { delete(); deleteOnExit() }
            val keytool = ProcessBuilder(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
                "-alias", "portal", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=portal.example",
                "-ext", "SAN=dns:portal.example", "-storetype", "PKCS12", "-keystore", file.path,
                "-storepass", PASSWORD, "-keypass", PASSWORD,
            ).redirectErrorStream(true).start()
            val output = keytool.inputStream.bufferedReader().readText()
            check(keytool.waitFor() == 0) { "keytool failed: $output" }
            val store = KeyStore.getInstance("PKCS12")
            file.inputStream().use { store.load(it, PASSWORD.toCharArray()) }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(store, PASSWORD.toCharArray())
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trust.init(store)
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, trust.trustManagers, null) }
        }
    }
}

// Stand-in for the Hive Stream sign-in and report service (a sign-in service, not rebuilt): HTTPS on
// 127.0.0.1:443 for auth-server.example and hive-report.example, reached through the JVM's
// jdk.net.hosts.file and trusted through javax.net.ssl.trustStore (the pom sets both). It holds the
// accounts that it is given and the tokens that it issued, answering with the keys that
// HiveAuthClient reads, as HiveAuthClient spells them.
package cn.privatra.btcexecutor.stubs

import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

object HiveAuthStub {
    private const val SERVER_PROPERTY = "btcexecutor.stubs.hiveAuthServer"
    private val passwords = ConcurrentHashMap<String, String>()
    private val names = ConcurrentHashMap<String, String>()
    private val tokens = ConcurrentHashMap<String, String>()
    private var server: HttpServer? = null

    fun addAccount(email: String, password: String, name: String) {
        passwords[email.lowercase()] = password
        names[email.lowercase()] = name
    }

    /** Forgets every token that it issued, as a signed-out or expired session would. */
    fun revokeTokens() = tokens.clear()

    // One server holds the port: one left by another class loader (another Robolectric sandbox) is stopped.
    @Synchronized
    fun start() {
        if (server != null) return
        (System.getProperties()[SERVER_PROPERTY] as? HttpServer)?.stop(0)
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { load(it, password) }
        }
        val ssl = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, password) }.keyManagers, null, null)
        }
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        https.httpsConfigurator = HttpsConfigurator(ssl)
        https.createContext("/api/auth/login") { exchange ->
            val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            val email = body.optString("email").lowercase()
            if (exchange.requestMethod != "POST" || passwords[email] != body.optString("password")) {
                exchange.respond(401, JSONObject().put("", false).put("detail", "账户或密码错误"))
            } else {
                val token = UUID.randomUUID().toString()
                tokens[token] = email
                val user = JSONObject().put("email", email).put("name", names[email])
                exchange.respond(200, JSONObject().put("", true).put("token", token).put("user", user))
            }
        }
        https.createContext("/api/account-status") { exchange ->
            val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
            val email = tokens[token]
            if (email == null) {
                exchange.respond(401, JSONObject().put("", false).put("detail", "登录已失效"))
            } else {
                exchange.respond(200, JSONObject().put("", true).put("email", email).put("name", names[email]))
            }
        }
        https.start()
        System.getProperties()[SERVER_PROPERTY] = https
        server = https
    }
}

// Stand-in for the servers the app reads, the S3 bucket and the trail track service, which these
// machines can't reach: serves the files under stubs/data by request path (a missing key answers
// 404), on this machine only. Run and test class path only.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object DataServer {
    /** Serves root on the loopback address at port; returns the server's base URL. */
    fun start(root: File, port: Int): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/") { exchange ->
            val file = File(root, exchange.requestURI.path).canonicalFile
            val found = file.isFile && file.path.startsWith(root.canonicalPath)
            val body = if (found) file.readBytes() else "NoSuchKey".toByteArray()
            exchange.responseHeaders.add("Content-Type", if (file.extension == "png") "image/png" else "application/json")
            exchange.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return "http://localhost:$port"
    }
}

/*
 * Produces AWS Signature Version 4 headers for one request. The first read of okHttpHeader or
 * lazyHeaders runs sign() once, and every later read copies that cached map. The request time is
 * therefore fixed at that first read, not at construction. sign() first builds the canonical
 * request from method, encoded URI, sorted query and sorted headers. It hashes that into the
 * string to sign, derives the signing key through a chain of HMACs and appends the Authorization
 * header. The hashing, encoding and formatting helpers keep no state between calls.
 */
package de.belvonix.skulpturenstrasse.utils.aws

import com.bumptech.glide.load.model.LazyHeaders
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Headers

/**
 * Signs one S3 request with AWS Signature Version 4. The signed headers are host,
 * x-amz-content-sha256, x-amz-date and the given headers (such as x-amz-security-token); they come
 * back with the Authorization header for OkHttp or for Glide. Query parameters, payload and request
 * time default to none, an empty body and now.
 */
class AwsS3SignatureBuilder(
    private val awsAccessKey: String,
    private val awsSecretKey: String,
    private val regionName: String,
    private val serviceName: String,
    private val httpMethodName: String,
    private val canonicalUri: String,
    private val host: String,
    private val queryParameters: Map<String, String>? = null,
    private val payload: String? = null,
    private val headers: Map<String, String>? = null,
    private val requestTime: Date? = null,
    private val payloadHash: String? = null,
    private val contentType: String? = null,
    private val contentMd5: String? = null
) {
    /** Every header the request must carry, Authorization last. */
    private val signedHeaders: Map<String, String> by lazy { sign() }

    /**
     * A fresh Headers object is built on each read. Its entries come in sorted lowercase name
     * order, with Authorization last.
     */
    val okHttpHeader: Headers
        get() = Headers.Builder().apply { signedHeaders.forEach { (name, value) -> add(name, value) } }.build()

    val lazyHeaders: LazyHeaders
        get() = LazyHeaders.Builder().apply { signedHeaders.forEach { (name, value) -> addHeader(name, value) } }.build()

    /**
     * Runs once, through the lazy signedHeaders. The returned map is the sorted signed headers
     * plus Authorization.
     */
    private fun sign(): Map<String, String> {
        // Without an explicit requestTime, "now" means the moment of the first header read,
        // because this method runs lazily.
        val time = requestTime ?: Date()
        // amzDate and dateStamp come from the same instant in UTC, so the scope's date always
        // matches the x-amz-date header.
        val amzDate = utc("yyyyMMdd'T'HHmmss'Z'").format(time)
        val dateStamp = utc("yyyyMMdd").format(time)
        // A caller-supplied payloadHash is used as it is. Otherwise the payload is hashed, and a
        // null payload counts as an empty body.
        val contentHash = payloadHash ?: hex(sha256((payload ?: "").toByteArray()))

        // The sorted map keeps header names in ascending order. SigV4 needs that order both in the
        // canonical header block and in the SignedHeaders list.
        val toSign = sortedMapOf("host" to host, "x-amz-content-sha256" to contentHash, "x-amz-date" to amzDate)
        contentType?.let { toSign["content-type"] = it }
        contentMd5?.let { toSign["content-md5"] = it }
        // Caller headers are lowercased and their values trimmed. Because they are put after the
        // defaults, a caller header named host or x-amz-date replaces the default entry.
        headers?.forEach { (name, value) -> toSign[name.lowercase(Locale.ROOT)] = value.trim() }

        // With only an x-amz-security-token added, this gives
        // "host;x-amz-content-sha256;x-amz-date;x-amz-security-token".
        val signedNames = toSign.keys.joinToString(";")
        // Query pairs are sorted by raw name before encoding. No parameters give an empty string,
        // which still takes its own line in the canonical request.
        val canonicalQuery = (queryParameters ?: emptyMap()).toSortedMap()
            .map { (name, value) -> encode(name) + "=" + encode(value) }.joinToString("&")
        // Each path segment is encoded on its own, so the slashes survive, and "/a b/c" becomes
        // "/a%20b/c". Every header line ends in a newline, so joining adds the blank line that
        // SigV4 expects before the signed names.
        val canonicalRequest = listOf(
            httpMethodName,
            canonicalUri.split("/").joinToString("/") { encode(it) },
            canonicalQuery,
            toSign.map { (name, value) -> "$name:$value\n" }.joinToString(""),
            signedNames,
            contentHash
        ).joinToString("\n")

        // With region eu-central-1 and service s3, this reads
        // "<dateStamp>/eu-central-1/s3/aws4_request". The same scope appears in the string to sign
        // and in Credential.
        val scope = "$dateStamp/$regionName/$serviceName/aws4_request"
        val stringToSign = "AWS4-HMAC-SHA256\n$amzDate\n$scope\n" + hex(sha256(canonicalRequest.toByteArray()))
        // The key starts as "AWS4" plus the secret. Each HMAC output becomes the key for the next
        // part, so the order date, region, service, aws4_request must not change.
        var key = ("AWS4$awsSecretKey").toByteArray()
        for (part in listOf(dateStamp, regionName, serviceName, "aws4_request")) {
            key = hmac(key, part)
        }
        val signature = hex(hmac(key, stringToSign))

        // Authorization is added after signing, so it is never among the signed headers.
        return toSign + ("Authorization" to
                "AWS4-HMAC-SHA256 Credential=$awsAccessKey/$scope, SignedHeaders=$signedNames, Signature=$signature")
    }

    /**
     * Each call builds a new formatter, so no SimpleDateFormat instance is shared between calls.
     */
    private fun utc(pattern: String) =
        SimpleDateFormat(pattern, Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }

    /** RFC 3986 encoding, as Signature Version 4 asks: only A-Z a-z 0-9 - _ . ~ stay as they are. */
    private fun encode(text: String) =
        URLEncoder.encode(text, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")

    /**
     * A new digest instance is made per call, so no digest state carries over between hashes.
     */
    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)

    /**
     * The key is raw bytes, and the data is taken as UTF-8, Kotlin's default for toByteArray.
     */
    private fun hmac(key: ByteArray, data: String): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data.toByteArray())
        }

    /**
     * Gives lowercase hex with two digits per byte. A negative byte such as -1 is formatted as
     * unsigned, giving "ff".
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}

package de.belvonix.skulpturenstrasse

/**
 * The servers the app reads. A JVM system property of the same name points one elsewhere, such as
 * at a server on this machine; without it the app reads the addresses below.
 */
object Addresses {
    val bucket: String
        get() = System.getProperty("skulpturen.bucket", "https://demo-bucket.s3.eu-central-1.amazonaws.com")

    val trail: String
        get() = System.getProperty("skulpturen.trail", "https://trail-data.example/api/track")
}

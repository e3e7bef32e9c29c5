package de.belvonix.skulpturenstrasse.utils.aws

import java.text.SimpleDateFormat
import java.util.TimeZone
import java.util.TreeMap
import org.junit.Assert.assertEquals
import org.junit.Test

class AwsS3SignatureBuilderTest {

    /** AWS's published Signature Version 4 example: GET Object with a Range header. */
    @Test
    fun signsAwsExampleGetObject() {
        val time = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }
            .parse("20130524T000000Z")
        val headers = AwsS3SignatureBuilder(
            "AKIAIOSFODNN7EXAMPLE", "wJalrXUtnFEMI/K7MDENG/bPxRfiCYEXAMPLEKEY", "us-east-1", "s3", "GET",
            "/test.txt", "examplebucket.s3.amazonaws.com", null, null, TreeMap(mapOf("Range" to "bytes=0-9")), time
        ).okHttpHeader

        assertEquals(
            "AWS4-HMAC-SHA256 Credential=AKIAIOSFODNN7EXAMPLE/20130524/us-east-1/s3/aws4_request, " +
                    "SignedHeaders=host;range;x-amz-content-sha256;x-amz-date, " +
                    "Signature=f0e8bdb87c964420e857bd35b5d6ed310bd44f0170aba48dd91039c6036bdb41",
            headers["Authorization"]
        )
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", headers["x-amz-content-sha256"])
        assertEquals("20130524T000000Z", headers["x-amz-date"])
    }
}

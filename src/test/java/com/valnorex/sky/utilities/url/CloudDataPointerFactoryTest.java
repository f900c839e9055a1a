/*
 * Checks which URL schemes CloudDataPointerFactory parses, and what it gives for each. An s3 URL
 * splits into a bucket and a key, an http or https URL keeps its exact text, and any other input
 * throws IllegalArgumentException.
 */
package com.valnorex.sky.utilities.url;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;

import org.junit.jupiter.api.Test;

/** The URL schemes CloudDataPointerFactory knows. */
class CloudDataPointerFactoryTest {

    @Test
    void s3UrlsGiveBucketAndKey() {
        // The key is everything after the bucket, without the leading slash: "a/b.cpw".
        final S3DataPointer object = (S3DataPointer) CloudDataPointerFactory.parse("s3://bucket/a/b.cpw");
        assertEquals("bucket", object.getBucket());
        assertEquals("a/b.cpw", object.getKey());
        assertEquals("s3://bucket/a/b.cpw", object.toString());
        // A URL with only a bucket gives a null key, not an empty one.
        final S3DataPointer bucket = (S3DataPointer) CloudDataPointerFactory.parse("s3://bucket");
        assertEquals("bucket", bucket.getBucket());
        assertNull(bucket.getKey());
        // Appending "/" turns the key "out" into "out/", and endsWith then reports the trailing
        // slash.
        final S3DataPointer folder = (S3DataPointer) CloudDataPointerFactory.parse("s3://bucket/out").append("/");
        assertEquals("s3://bucket/out/", folder.toString());
        assertEquals("out/", folder.getKey());
        assertTrue(folder.endsWith("/"));
    }

    @Test
    void httpUrlsAreKeptAsGiven() throws Exception {
        // The %20 escape and the query string must both survive unchanged.
        final String signed = "https://127.0.0.1:9443/bucket/a%20b.cpw?X-Amz-Signature=ab&X-Amz-Expires=60";
        assertInstanceOf(HttpDataPointer.class, CloudDataPointerFactory.parse(signed));
        assertEquals(signed, CloudDataPointerFactory.parse(signed).toString());
        // Creating the pointer from a java.net.URL yields the same text as parsing the string.
        assertEquals(signed, CloudDataPointerFactory.create(new URL(signed)).toString());
        assertInstanceOf(HttpDataPointer.class, CloudDataPointerFactory.parse("http://host/x"));
    }

    @Test
    void otherSchemesAndGarbageAreRejected() {
        // An ftp scheme, a string with no scheme, and a non-numeric port are all rejected.
        for (String url : new String[] {"ftp://host/x", "garbage", "https://host:port/x"}) {
            assertThrows(IllegalArgumentException.class, () -> CloudDataPointerFactory.parse(url), url);
        }
    }
}

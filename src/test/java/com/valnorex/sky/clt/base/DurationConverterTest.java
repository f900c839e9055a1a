/*
 * Checks that DurationConverter reads a bare number as seconds, the short forms h and d, and
 * ISO-8601 text, and that other text is refused with CltInvalidArgumentsException.
 */
package com.valnorex.sky.clt.base;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.valnorex.sky.clt.errors.CltInvalidArgumentsException;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/** The duration forms DurationConverter accepts. */
class DurationConverterTest {

    @Test
    void parsesSecondsShortFormsAndIso() {
        final DurationConverter converter = new DurationConverter();
        assertEquals(Duration.ofSeconds(90), converter.apply("90"));
        assertEquals(Duration.ofHours(1), converter.apply("1h"));
        assertEquals(Duration.ofDays(2), converter.apply("2d"));
        assertEquals(Duration.ofDays(2).plusHours(3).plusMinutes(4), converter.apply("P2DT3H4M"));
    }

    @Test
    void rejectsOtherText() {
        // The expected message names both the given text 1x and the same text with PT in front.
        assertEquals("1x or PT1x not a valid ISO-8601 duration",
                assertThrows(CltInvalidArgumentsException.class, () -> DurationConverter.parse("1x")).getMessage());
    }
}

/*
 * Checks how NmeaUtil handles NMEA 0183 text: which sentences are kept, how run-together or
 * newline-prefixed streams are split into one sentence per line, and how RMC and GGA sentences
 * turn into speed, course and fix quality. It needs no Android runtime, so it runs under plain
 * JUnit on the sample streams in Nmea.
 */
package com.torrozo.android.sdk.lib.local.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrozo.android.sdk.lib.local.data.Nmea;
import com.torrozo.android.sdk.lib.local.nmea.sentence.RmcSentence;
import com.torrozo.android.sdk.lib.local.nmea.util.FixQuality;

import org.junit.Test;

public class NmeaUtilTest {

    @Test
    public void targetSentencesAreKeptAndOthersDropped() {
        // RMC is a target sentence and GSV is not, and a sentence must start with $.
        assertTrue(NmeaUtil.isTargetSentence("$GNRMC,035558.00,A,2219.235221,N,11412.661565,E,0.0,,210319,2.2,W,A,V*66"));
        assertFalse(NmeaUtil.isTargetSentence("$GPGSV,3,3,09,29,11,045,,1*57"));
        assertFalse(NmeaUtil.isTargetSentence("GNRMC without a dollar"));

        // run together with no separator: every target sentence comes out on its own line
        String joined = NmeaUtil.extractNmea0183(Nmea.getTestData_GNGGA());
        assertEquals(5, count(joined, "$GNRMC"));
        assertEquals(5, count(joined, "$GNGGA"));
        assertEquals(0, count(joined, "GSV"));
        // Each kept sentence ends with its checksum and a newline, the last one included.
        assertTrue(joined.endsWith("*51\n"));

        // sentences prefixed rather than terminated by a newline
        String prefixed = NmeaUtil.extractNmea0183(Nmea.getTestData2_GNGGA());
        assertFalse(prefixed.startsWith("\n"));
        assertEquals(0, count(prefixed, "GSV"));
        // A null stream gives an empty string, not an exception.
        assertEquals("", NmeaUtil.extractNmea0183(null));
    }

    @Test
    public void movingTrackGivesLastRmcSpeedInKmhAndCourse() {
        String nmea = NmeaUtil.extractNmea0183(Nmea.getTestData_MovingTrack());
        String rmc = NmeaUtil.extractRmc(nmea);
        assertTrue(rmc.startsWith("$GNRMC,093654.00"));
        RmcSentence sentence = NmeaUtil.parseRmc(rmc);
        // The last RMC of the track gives 32.1 knots at course 326.7. convertSpeed turns knots
        // into km/h: 32.1 × 1.852 = 59.45.
        assertEquals(32.1, sentence.getSpeed(), 1e-9);
        assertEquals(326.7, sentence.getDirection(), 1e-9);
        assertEquals(59.45, NmeaUtil.convertSpeed(sentence.getSpeed()), 0.01);
        assertEquals(FixQuality.GPS, NmeaUtil.parseGgaFixQuality(NmeaUtil.extractGga(nmea)));
    }

    @Test
    public void rmcWithoutFixOrWithEmptyMotionFields() {
        // An RMC with status V, and a sentence that is not RMC, both parse to null.
        assertNull(NmeaUtil.parseRmc("$GPRMC,,V,,,,,,,,,,N*53"));
        assertNull(NmeaUtil.parseRmc("$GNGGA,035558.00,2219.235221,N,11412.661565,E,1,10,0.8,68.5,M,-1.2,M,,*5D"));
        // Empty speed and course fields read as 0.
        RmcSentence still = NmeaUtil.parseRmc("$GNRMC,035558.00,A,2219.235221,N,11412.661565,E,,,210319,2.2,W,A,V*66");
        assertEquals(0, still.getSpeed(), 0);
        assertEquals(0, still.getDirection(), 0);
    }

    @Test
    public void noFixStreamGivesInvalidQuality() {
        String nmea = NmeaUtil.extractNmea0183(Nmea.getTestData_GPGGA());
        assertNull(NmeaUtil.parseRmc(NmeaUtil.extractRmc(nmea)));
        assertEquals(FixQuality.INVALID, NmeaUtil.parseGgaFixQuality(NmeaUtil.extractGga(nmea)));
        // a quality of 1 with no position is no fix either
        assertEquals(FixQuality.INVALID, NmeaUtil.parseGgaFixQuality("$GPGGA,,,,,,1,,,,,,,,*66"));
        // Quality 8 maps to SIMULATED, while 9 has no FixQuality and gives null.
        assertEquals(FixQuality.SIMULATED, NmeaUtil.parseGgaFixQuality("$GNGGA,1,2219.2,N,11412.6,E,8,10*5D"));
        assertNull(NmeaUtil.parseGgaFixQuality("$GNGGA,1,2219.2,N,11412.6,E,9,10*5D"));
    }

    private static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so a match at the very end counts. Splitting
        // a$Xb$X on $X gives a, b and an empty piece: three pieces, so two matches. Without the
        // limit the count would be one.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}

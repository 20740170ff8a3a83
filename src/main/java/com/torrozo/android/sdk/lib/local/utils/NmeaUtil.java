/*
 * Splits collected NMEA text into sentences at each '$' and identifies each sentence by its
 * address field. isTargetSentence and extractNmea0183 keep addresses listed in
 * Nmea.NMEA_PASS_FILTER, extractRmc and extractGga return the last sentence of one type, and
 * parseRmc and parseGgaFixQuality read fields from a single sentence. Every method goes through
 * the private sentences, address and fields helpers, so a change to splitting affects all of them.
 * Null or malformed input yields an empty result or null rather than an exception.
 */
package com.torrozo.android.sdk.lib.local.utils;

import com.torrozo.android.sdk.lib.local.data.Nmea;
import com.torrozo.android.sdk.lib.local.nmea.sentence.RmcSentence;
import com.torrozo.android.sdk.lib.local.nmea.util.FixQuality;

import java.util.ArrayList;
import java.util.List;

/**
 * NMEA 0183 text as the tracking service collects it: sentences separated by line breaks, or run
 * together with nothing but the next '$' between them.
 */
public class NmeaUtil {
    /**
     * The sentences of the text, each starting with '$' and trimmed; text before the first '$' is
     * dropped.
     */
    private static List<String> sentences(String text) {
        List<String> result = new ArrayList<>();
        if (text == null) {
            return result;
        }
        // split treats '$' as a regex metacharacter, hence the escape. For "x$GNRMC,1\n$GPGGA,2"
        // the parts are ["x", "GNRMC,1\n", "GPGGA,2"], and index 0, the text before the first '$',
        // is skipped.
        String[] parts = text.split("\\$");
        for (int i = 1; i < parts.length; i++) {
            // trim strips the line breaks between sentences, and a lone '$' gives an empty part
            // that is dropped.
            String sentence = parts[i].trim();
            if (!sentence.isEmpty()) {
                result.add("$" + sentence);
            }
        }
        return result;
    }

    /**
     * The address field (talker ID and type, such as "GNRMC"), or "" when there is none.
     */
    private static String address(String sentence) {
        int comma = sentence.indexOf(',');
        // comma > 1 needs at least one character between '$' and the comma, so "$,x" and a
        // sentence without commas give "", while "$GNRMC,..." gives "GNRMC".
        return (sentence.startsWith("$") && comma > 1) ? sentence.substring(1, comma) : "";
    }

    /**
     * True when the first sentence of the text has an address in Nmea.NMEA_PASS_FILTER.
     */
    public static boolean isTargetSentence(String sentence) {
        List<String> list = sentences(sentence);
        // Only the first sentence is checked, even when later ones would match.
        return !list.isEmpty() && Nmea.NMEA_PASS_FILTER.contains(address(list.get(0)));
    }

    /**
     * The target sentences of the text in their order, each ending with "\n"; "" when there are
     * none.
     */
    public static String extractNmea0183(String text) {
        StringBuilder result = new StringBuilder();
        for (String sentence : sentences(text)) {
            if (Nmea.NMEA_PASS_FILTER.contains(address(sentence))) {
                // Each kept sentence is already trimmed and gets one "\n", whatever separated it
                // in the input.
                result.append(sentence).append('\n');
            }
        }
        return result.toString();
    }

    /**
     * The last sentence of the given type ("RMC", "GGA"), or null.
     */
    private static String extractLast(String text, String type) {
        String last = null;
        for (String sentence : sentences(text)) {
            String address = address(sentence);
            // The length check needs a two-letter talker plus the type, so "GNRMC" and "GPRMC"
            // match but a bare or longer address does not, unlike parseRmc, which takes any
            // address ending in the type. A later match replaces an earlier one, leaving the last.
            if (address.length() == 5 && address.endsWith(type)) {
                last = sentence;
            }
        }
        return last;
    }

    public static String extractRmc(String text) {
        return extractLast(text, "RMC");
    }

    public static String extractGga(String text) {
        return extractLast(text, "GGA");
    }

    /**
     * The fields after the address, with the checksum cut from the last one.
     */
    private static String[] fields(String sentence) {
        int star = sentence.indexOf('*');
        // Everything from the first '*' on is cut off, so the checksum never reaches the field
        // values.
        String body = star < 0 ? sentence : sentence.substring(0, star);
        // The -1 limit keeps trailing empty fields, so a sentence with empty tail fields still has
        // all its slots and the indexes stay aligned; index 0 is the address.
        return body.split(",", -1);
    }

    private static double number(String field) {
        // An empty field reads as 0, so a missing course gives direction 0. A non-numeric field
        // throws NumberFormatException, which both parsers catch.
        return field.isEmpty() ? 0 : Double.parseDouble(field);
    }

    /**
     * Speed and course of an RMC sentence with a valid fix (status A); empty speed or course
     * fields read as 0. Null for no sentence, another type, no fix or unreadable fields.
     */
    public static RmcSentence parseRmc(String sentence) {
        if (sentence == null || !address(sentence.trim()).endsWith("RMC")) {
            return null;
        }
        String[] fields = fields(sentence.trim());
        // Field 2 is the status, and fields 7 and 8 are speed and course.
        // "$GNRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4" gives speed 22.4 knots and course
        // 84.4 degrees; status V gives null.
        if (fields.length < 9 || !"A".equals(fields[2])) {
            return null;
        }
        try {
            return new RmcSentence(number(fields[7]), number(fields[8]));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The fix quality of a GGA sentence. A sentence without latitude or longitude has no fix,
     * whatever its quality field says. Null for no sentence, another type or an unknown value.
     */
    public static FixQuality parseGgaFixQuality(String sentence) {
        if (sentence == null || !address(sentence.trim()).endsWith("GGA")) {
            return null;
        }
        String[] fields = fields(sentence.trim());
        // Field 6 is the quality, and an empty field gives null rather than INVALID.
        if (fields.length < 7 || fields[6].isEmpty()) {
            return null;
        }
        try {
            FixQuality quality = FixQuality.valueOf(Integer.parseInt(fields[6]));
            // Fields 2 and 4 are latitude and longitude. "$GPGGA,123519,,N,,E,1" has quality 1 but
            // returns INVALID, while an unknown code such as 9 stays null.
            if (quality != null && (fields[2].isEmpty() || fields[4].isEmpty())) {
                return FixQuality.INVALID;
            }
            return quality;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Knots to km/h: 1 knot is 1.852 km/h.
     */
    public static double convertSpeed(double knots) {
        // For example, 10 knots give 18.52 km/h.
        return knots * 1.852;
    }
}

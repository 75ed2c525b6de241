/*
 * Unit tests for the string, JSON, HTTP and timer helpers, called directly with no SDK running.
 * Each test feeds small literal inputs and checks exact outputs, including the null or failing
 * result for input a helper rejects. The Robolectric runner supplies android.net.Uri and the main
 * looper that the query and timer tests use.
 */
package com.melvalor.android.internal.util;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The string, JSON, networking and timer rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Test
    public void stringRules() {
        // A whitespace-only string trims to empty rather than null.
        assertEquals("", StringUtil.trimString("x", "  "));
        // A 1500-character string is cut to 1024 characters.
        assertEquals(1024, StringUtil.truncate("x", "a".repeat(1500)).length());
        assertTrue(StringUtil.onlyAlphaNumericCharsInString("ab12Z"));
        // Only ASCII letters and digits pass; a hyphen or an accented letter fails.
        assertFalse(StringUtil.onlyAlphaNumericCharsInString("ab-12"));
        assertFalse(StringUtil.onlyAlphaNumericCharsInString("abé12"));
        // The input is read as RRGGBBAA and returned with alpha first: "#00ff0080" gives
        // 0x8000ff00. Three-digit short forms and non-hex digits give null.
        assertEquals(0x8000ff00, (int) StringUtil.colorFromHexString("#00ff0080"));
        assertNull(StringUtil.colorFromHexString("#0f0"));
        assertNull(StringUtil.colorFromHexString("#zzzzzz"));
    }

    @Test
    public void jsonEqualityIgnoresKeyOrderButNotNumberTypes() throws Exception {
        // Key order is ignored at every level, including objects nested in arrays.
        assertTrue(JSONUtil.jsonObjectsEqual(new JSONObject("{\"a\": 1, \"b\": [{\"c\": 2}]}"),
                new JSONObject("{\"b\": [{\"c\": 2}], \"a\": 1}")));
        // An int and a double differ, array order matters, and an extra key fails the comparison.
        assertFalse(JSONUtil.jsonObjectsEqual(new JSONObject("{\"a\": 1}"), new JSONObject("{\"a\": 1.5}")));
        assertFalse(JSONUtil.jsonObjectsEqual(new JSONObject("{\"a\": [1, 2]}"), new JSONObject("{\"a\": [2, 1]}")));
        assertFalse(JSONUtil.jsonObjectsEqual(new JSONObject("{\"a\": 1}"), new JSONObject("{\"a\": 1, \"b\": 2}")));
    }

    @Test
    public void httpDatesRoundTrip() {
        // One second after the epoch formats as an RFC 1123 GMT date and parses back to 1000 ms;
        // unparseable text gives null.
        assertEquals("Thu, 01 Jan 1970 00:00:01 GMT", NetworkingUtil.httpDateStringFromMillis(1000L));
        assertEquals(1000L, (long) NetworkingUtil.millisFromHttpDateString("Thu, 01 Jan 1970 00:00:01 GMT"));
        assertNull(NetworkingUtil.millisFromHttpDateString("yesterday"));
    }

    @Test
    public void queryParamsAreSortedAndEmptyOnesLeftOut() {
        // HashMap order is unspecified, so the expected output shows that keys are sorted. The
        // existing "_ak" stays first, and "c" is dropped because its value is empty.
        Map<String, String> params = new HashMap<>();
        params.put("b", "2");
        params.put("a", "1");
        params.put("c", "");
        assertEquals("http://h/p?_ak=x&a=1&b=2",
                NetworkingUtil.addQueryParams(params, Uri.parse("http://h/p?_ak=x")).toString());
    }

    @Test
    public void onlyNetworkErrorsAreConnectivityProblems() {
        // The cause chain is inspected, so a wrapped UnknownHostException counts the same as a
        // timeout. ConnectException gives 1, and a plain failure message gives 0.
        assertEquals(2, NetworkingUtil.connectivityProblemForError(new SocketTimeoutException()));
        assertEquals(2, NetworkingUtil.connectivityProblemForError(new RuntimeException(new UnknownHostException())));
        assertEquals(1, NetworkingUtil.connectivityProblemForError(new ConnectException()));
        assertEquals(0, NetworkingUtil.connectivityProblemForError(new RuntimeException("Send failed: 404")));
    }

    @Test
    public void streamShorterThanItsLengthFails() throws Exception {
        // With a length of 0 the whole stream is read. A length of 5 against 3 bytes throws
        // EOFException.
        assertArrayEquals(new byte[] {1, 2, 3},
                NetworkingUtil.byteArrayFromInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3}), 0));
        try {
            NetworkingUtil.byteArrayFromInputStream(new ByteArrayInputStream(new byte[] {1, 2, 3}), 5);
            fail();
        } catch (EOFException expected) {
        }
    }

    @Test
    public void timerWithAWeakRunnableRunsAfterARestart() {
        // WeakSafeRunnable refers to work only weakly, so the local variable keeps it reachable
        // until the assertion.
        SafetyUtil.SafeRunnable work = new SafetyUtil.SafeRunnable() {
            @Override
            public void runImpl() {
            }
        };
        SafetyUtil.Timer timer = new SafetyUtil.Timer(SafetyUtil.sMainHandler, new SafetyUtil.WeakSafeRunnable(work));

        timer.restartWithDelay(10);
        // Restarting again before the first 10 ms delay ends must still leave the work to run once
        // 20 ms have passed.
        timer.restartWithDelay(10);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(work.waitUntilFinished(0));
    }
}

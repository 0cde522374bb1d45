/*
 * Uploads queued analytics batches to the session-control server in one POST and turns the
 * server's reply into a result map. send first checks that the host resolves within a time limit,
 * then writes a version byte followed by a gzip stream holding a timestamp, the app-instance
 * key/value pairs and, when asked for, the batch actions. parseResponse reads the reply as typed
 * length-prefixed records into map keys "Error", "UserID", "AppInstanceID", "AppConfig" and
 * "AnalyticsUnavailable". Only one connection may be open per client at a time, guarded by
 * connectionLock and closed by disconnect. The last app config received is kept for
 * getLastAppConfig.
 */
package com.welronix.system.analytics.concrete;

import android.os.SystemClock;

import com.welronix.system.Preferences;
import com.welronix.system.analytics.concrete.action.AnalyticsAction;
import com.welronix.system.analytics.concrete.action.BatchSummaryAction;
import com.welronix.system.layout.Layout;
import com.welronix.system.time.TimeManager;
import com.welronix.system.time.Timestamp;
import com.welronix.util.Dictionary;
import com.welronix.util.ExtendedDataInputStream;
import com.welronix.util.ExtendedDataOutputStream;
import com.welronix.util.Notification;
import com.welronix.util.NotificationCenter;
import com.welronix.util.SegmentException;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class AnalyticsClient {
    private static final long DNS_TEST_MILLIS = 1000;
    private static final int DATA_VERSION = 3;

    private static final int RESPONSE_CODE_END = 0;
    private static final int RESPONSE_CODE_ERROR = 1;
    private static final int RESPONSE_CODE_USER_ID = 2;
    private static final int RESPONSE_CODE_APP_INSTANCE_ID = 3;
    private static final int RESPONSE_CODE_APP_CONFIG = 4;
    private static final int RESPONSE_CODE_CURRENT_TIME = 5;
    private static final int RESPONSE_CODE_ANALYTICS_UNAVAILABLE = 6;

    private static final String STANDARD_HOST_NAME = "stats.example";
    private static final String TEST_HOST_NAME = "test.stats.example";
    /**
     * getHostName runs once, when the class loads, so changing the useTestHost preference later
     * does not change HOST_NAME.
     */
    private static final String DEFAULT_HOST_NAME = getHostName();

    public static final String USE_TEST_HOST_KEY = "useTestHost";

    private static String HOST_NAME = DEFAULT_HOST_NAME;
    private static String SERVER_URL = "http://" + HOST_NAME + "/sessionControl";

    private HttpURLConnection connection;
    private Object connectionLock = new Object();
    private boolean requestAppConfig = true;
    private ConcreteAnalytics.AppConfig lastAppConfig;

    static {
        Dictionary buildFlags = Layout.getBuild().getDictionary("buildflags", false);
        if (buildFlags != null) {
            if (buildFlags.containsKey("analyticsHost")) {
                HOST_NAME = buildFlags.getString("analyticsHost");
                SERVER_URL = "http://" + HOST_NAME + "/sessionControl";
            }
            if (buildFlags.containsKey("analyticsURL")) {
                SERVER_URL = buildFlags.getString("analyticsURL");
            }
        }
    }

    public static final String ERROR_NO_CONNECTION = "No Connection";
    public static final String ERROR_BAD_RESPONSE = "Bad response code: ";
    public static final String ERROR_CLIENT = "Client Error: ";

    public static String getHostName() {
        if (Preferences.getSharedPreferences().getBoolean(USE_TEST_HOST_KEY)) {
            return TEST_HOST_NAME;
        } else {
            return STANDARD_HOST_NAME;
        }
    }

    /**
     * Never throws. Failures are joined into results under "Error", and the map is always posted
     * as a notification and returned.
     */
    public Map<String, Object> send(List<BatchSummary> summaries) {
        // Errors are stored in the "Error" field of the returned Map (which should be a String), and other
        // information is stored in other fields.

        ExtendedDataOutputStream out = null;
        long responseReceivedTimestamp;
        OutputStream baseOut = null;
        ExtendedDataInputStream in = null;
        Map<String, Object> results = new HashMap<String, Object>();

        AnalyticsLog.d("Client sending information to server.");

        // Resolution is bounded at DNS_TEST_MILLIS, so an unresolvable host fails fast with
        // ERROR_NO_CONNECTION and no socket is opened.
        if (!testDNS(HOST_NAME, DNS_TEST_MILLIS)) {
            AnalyticsLog.errorWhileSending(summaries, "Unable to resolve host name: ", new Exception("Not even attempting to go to server "), summaries);
            addError(results, ERROR_NO_CONNECTION);
        } else {
            HttpURLConnection thisConnection = null;
            try {
                URL url = new URL(SERVER_URL);

                // A second send on the same client while one is in flight throws here and is
                // reported as ERROR_CLIENT. thisConnection stays null, so the finally block leaves
                // the other send's connection alone.
                synchronized (connectionLock) {
                    if (this.connection != null) {
                        throw new Exception("Connection already exists");
                    }
                    connection = (HttpURLConnection) url.openConnection();
                    thisConnection = this.connection;
                }


                thisConnection.setRequestMethod("POST");
                thisConnection.setUseCaches(false);
                thisConnection.setRequestProperty("Content-Type", "application/octet-stream");
                thisConnection.setDoOutput(true);
                thisConnection.setDoInput(true);
                thisConnection.setRequestProperty("Connection", "Keep-Alive");
                thisConnection.setConnectTimeout(5000);

                baseOut = thisConnection.getOutputStream();
                // The version byte is written raw, ahead of the gzip wrapper, so the server can
                // read it before decompressing.
                baseOut.write(DATA_VERSION);
                out = new ExtendedDataOutputStream(new GZIPOutputStream(baseOut));
                out.writeLong(System.currentTimeMillis());

                Map<String, String> appInstanceInfo = new HashMap<String, String>();
                boolean regeneratedAppInstance = AppInstanceInfo.getCurrentAppInstanceInfo()
                        .getParametersForServer(false, requestAppConfig, appInstanceInfo);

                for (String key : appInstanceInfo.keySet()) {
                    String value = appInstanceInfo.get(key);
                    out.writeUTF(key);
                    out.writeUTF(value);
                }
                // An empty key marks the end of the key/value pairs.
                out.writeUTF("");

                Long now = SystemClock.elapsedRealtime();
                // Summaries and their actions are written only when getParametersForServer
                // returned true. Otherwise only the instance parameters and the terminating zero
                // byte are sent. A summary with no batch still writes its summary record.
                if (regeneratedAppInstance) {
                    for (BatchSummary summary : summaries) {
                        new BatchSummaryAction(summary).write(out, now);
                        if (summary.getBatch() == null) {
                            continue;
                        }
                        for (AnalyticsAction action : summary.getBatch().getActions()) {
                            action.write(out, now);
                        }
                    }
                }
                out.writeByte((byte) 0);
                out.flush();
                // Closing the gzip stream writes its trailer and closes baseOut. Both references
                // are cleared so the finally block does not close them again.
                out.close();
                out = null;
                baseOut = null;

                int responseCode = thisConnection.getResponseCode();
                responseReceivedTimestamp = SystemClock.elapsedRealtime();

                // Any status outside 200 to 299 is recorded as an error and the body is not read.
                // For example, 503 gives "Bad response code: 503".
                if (responseCode < 200 || responseCode >= 300) {
                    addError(results, ERROR_BAD_RESPONSE + responseCode);
                } else {
                    in = new ExtendedDataInputStream(thisConnection.getInputStream());
                    parseResponse(in, results, responseReceivedTimestamp, summaries);
                }

            } catch (IOException e) {
                AnalyticsLog.errorWhileSending(summaries, "Probably a connection error trying to submit batches: ", e, summaries);
                addError(results, ERROR_NO_CONNECTION);
            } catch (Exception e) {
                AnalyticsLog.errorWhileSending(summaries, "Error trying to submit batches: ", e, summaries);
                addError(results, ERROR_CLIENT + e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        AnalyticsLog.errorWhileSending(summaries, "Error closing input stream while trying to submit batches: ", e, summaries);
                    }
                }
                // Closing out also closes baseOut beneath it, so baseOut is closed directly only
                // when the gzip wrapper was never created.
                if (out != null) {
                    try {
                        out.close();
                        out = null;
                    } catch (Exception e) {
                        AnalyticsLog.errorWhileSending(summaries, "Error closing output stream while trying to submit batches: ", e, summaries);
                    }
                } else if (baseOut != null) {
                    try {
                        baseOut.close();
                        baseOut = null;
                    } catch (Exception e) {
                        AnalyticsLog.errorWhileSending(summaries, "Error closing base output stream while trying to submit batches: ", e, summaries);
                    }
                }
                // The connection is disconnected only if it is still the one this call opened,
                // because disconnect from another thread may already have cleared it.
                synchronized (connectionLock) {
                    if (thisConnection != null && connection == thisConnection) {
                        disconnect();
                    }
                }
            }
        }
        // Posted on every outcome, including failures, with the results map attached.
        NotificationCenter.getDefaultCenter().postNotification(new Notification("ConcreteAnalytics_SessionControlResponse", null, results));
        AnalyticsLog.d("Client disconnected, appConfigID = %s error = %s",
                (results.get("AppConfig") != null) ? ((ConcreteAnalytics.AppConfig)results.get("AppConfig")).appConfigID : "none",
                results.get("Error"));

        return results;
    }

    private void parseResponse(ExtendedDataInputStream in, Map<String, Object> output, long responseReceivedTimestamp, List<BatchSummary> summaries)throws Exception {
        int responseCode;
        // Reads at most 100 records. A zero code ends the reply normally, and reaching the limit
        // throws, which send reports as a client error.
        for (int i = 0; i < 100; i++) {
            responseCode = in.readByte();
            if (responseCode == RESPONSE_CODE_END) {
                return;
            }
            // Each record is a code byte, a 4-byte length and a payload of that length, read
            // inside a segment so that unknown codes can be skipped.
            int segmentLength = in.readInt();
            in.beginSegment(segmentLength);
            try {
                switch (responseCode) {
                    case RESPONSE_CODE_ERROR:
                        addError(output, in.readUTF());
                        in.endSegment();
                        break;
                    case RESPONSE_CODE_USER_ID:
                        BigInteger userID = in.readUnsignedLong();
                        in.endSegment();
                        output.put("UserID", userID);
                        break;
                    case RESPONSE_CODE_APP_INSTANCE_ID:
                        BigInteger appInstanceID = in.readUnsignedLong();
                        in.endSegment();
                        output.put("AppInstanceID", appInstanceID);
                        break;
                    case RESPONSE_CODE_APP_CONFIG:
                        // After the 4-byte config ID, the rest of the segment is config data. A
                        // segment of length 10 yields 6 data bytes.
                        Long appConfigID = in.readUnsignedInt();
                        byte[] data = new byte[in.getSegmentLengthRemaining()];
                        in.readFully(data);
                        in.endSegment();
                        ConcreteAnalytics.AppConfig appConfig = new ConcreteAnalytics.AppConfig(appConfigID, data);
                        output.put("AppConfig", appConfig);
                        lastAppConfig = appConfig;
                        break;
                    case RESPONSE_CODE_CURRENT_TIME:
                        long currentTime = in.readLong();
                        in.endSegment();
                        // The server time is paired with the elapsedRealtime reading taken when
                        // the status code arrived.
                        TimeManager.getInstance().setActualTimestamp(new Timestamp(currentTime, Timestamp.TimestampType.SERVER_TIME), responseReceivedTimestamp, "analytics");
                        break;
                    case RESPONSE_CODE_ANALYTICS_UNAVAILABLE:
                        int timeForwardMillis = in.readInt();
                        in.endSegment();
                        output.put("AnalyticsUnavailable", timeForwardMillis);
                        break;
                    // Unknown codes, including negative byte values, are skipped whole, so new
                    // record types do not stop the parse.
                    default:
                        in.skipToEndOfSegment();
                        in.endSegment();
                        break;
                }
            } catch (SegmentException ex) {
                AnalyticsLog.errorWhileSending(summaries, "Error reading response: ", ex, responseCode);
                addError(output, "Error reading response: " + responseCode);
            }

        }
        throw new Exception("More than 100 responses");
    }

    /**
     * Errors build up joined by CRLF. A server error "x" followed by a bad code-5 record gives
     * "x\r\nError reading response: 5".
     */
    private static void addError(Map<String, Object> output, String error) {
        String currentError = (String)output.get("Error");
        if (currentError != null) {
            currentError += "\r\n" + error;
            output.put("Error", currentError);
        } else {
            output.put("Error", error);
        }
    }

    /**
     * Callable from any thread. Errors from disconnecting are swallowed, and the field is always
     * cleared.
     */
    public void disconnect() {
        synchronized (connectionLock) {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception e) {
                    // Just ignore disconnect errors.
                }
                connection = null;
            }
        }
    }

    public ConcreteAnalytics.AppConfig getLastAppConfig() {
        return lastAppConfig;
    }

    /**
     * set and get are synchronized because the address is written on the lookup thread and read on
     * the caller's thread. It stays null if the lookup fails.
     */
    private static class DNSResolver implements Runnable {
        private InetAddress inetAddr;
        private String domain;
        public DNSResolver(String domain) {
            this.domain = domain;
        }

        public void run() {
            try {
                InetAddress address = InetAddress.getByName(domain);
                set(address);
            } catch (UnknownHostException e) {
            }
        }

        public synchronized void set(InetAddress inetAddr) {this.inetAddr = inetAddr;}

        public synchronized InetAddress get() {return this.inetAddr;}
    }

    /**
     * Waits at most millis for the lookup thread. If it has not finished, the result is treated as
     * unresolved while the thread keeps running in the background.
     */
    private static boolean testDNS(String domain, long millis) {
        try {
            DNSResolver dnsRes = new DNSResolver(domain);
            Thread t = new Thread(dnsRes);
            t.start();
            t.join(millis);
            InetAddress inetAddr = dnsRes.get();
            if (inetAddr == null) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Runs only the parsing step on a supplied stream. The result map is discarded, but
     * lastAppConfig and the time manager are still updated.
     */
    public void unitTestFakeServerSendWithTimestamp(ExtendedDataInputStream serverResponse, long fakeTimeReceived) throws Exception {
        Map<String, Object> results = new HashMap<String, Object>();
        parseResponse(serverResponse, results, fakeTimeReceived, new ArrayList<BatchSummary>());
    }
}

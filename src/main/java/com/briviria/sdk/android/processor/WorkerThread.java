/*
 * Runs the background loop that sends pings to the server. run prepares a Looper, creates a
 * handler for ping and start/stop messages, and releases the semaphore so WorkManager's
 * constructor can return. It then queues a first ping five seconds later, loads the stored
 * interval and the environment builder, and loops until the looper quits. Each ping sends the
 * stored uuid or the api key, earlier unacknowledged ping records, environment changes and pending
 * exceptions. Only an HTTP 200 reply stores the returned values and clears the pending data. The
 * handler callbacks change the ping state only on this thread.
 */
package com.briviria.sdk.android.processor;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.briviria.sdk.android.BriviriaSDK;
import com.briviria.sdk.android.environment.EnvironmentChangeBuilder;
import com.briviria.sdk.android.event.MessageType;
import com.briviria.sdk.android.logger.Logger;
import com.briviria.sdk.android.net.client.HttpClient;
import com.briviria.sdk.android.net.protocol.response.ResponsePacket;
import com.briviria.sdk.android.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WorkerThread implements Runnable {

    Context context;
    /**
     * Counts ping attempts from 0 in each process, so the first ping is number 1. It is not
     * persisted.
     */
    long eventNumber;
    String instanceUuid;
    /**
     * -1 disables pinging entirely through isPingAllowed. A value of 0 schedules the next ping
     * with no delay.
     */
    int pingIntervalSeconds;
    EnvironmentChangeBuilder environmentBuilder;
    protected Handler handler;
    // records of pings not yet acknowledged by the server
    List pingRecords;
    // synchronisation objects
    private Semaphore readySemaphore; // released once the handler has been created

    /**
     * True once environment changes were computed for a ping. Together with lastPingSucceeded it
     * decides whether a failed ping's changes are reused.
     */
    boolean environmentSent;
    /**
     * Stays false after any failed attempt. While false, pings keep going even after STOP so
     * undelivered data is retried.
     */
    boolean lastPingSucceeded;
    boolean sendingPings;

    WorkerThread(Context context, List pingRecords, Semaphore readySemaphore) {
        this.context = context;
        this.pingRecords = pingRecords;
        this.readySemaphore = readySemaphore;
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message inMessage) {
                // Unknown codes map to UNDEFINED and fall through to the ignored default case.
                MessageType type = MessageType.fromCode(inMessage.what);
                switch (type) {
                    case HANDSHAKE:
                    case PING_FIRST_MANDATORY:
                    case PING:
                        // Each ping schedules the next one, so the chain continues every interval
                        // until isPingAllowed turns false. After that, only a new
                        // START_SENDING_PINGS restarts it.
                        if (isPingAllowed()) {
                            performPing(type);
                            schedulePing();
                        }
                        break;
                    case START_SENDING_PINGS:
                        sendingPings = true;
                        // schedule a ping only if none is pending
                        if (!handler.hasMessages(MessageType.PING.code) &&
                                !handler.hasMessages(MessageType.PING_FIRST_MANDATORY.code) &&
                                !handler.hasMessages(MessageType.HANDSHAKE.code)) {
                            schedulePing();
                        }
                        break;
                    case STOP_SENDING_PINGS:
                        sendingPings = false;
                        break;
                    default:
                        // do not process all other messages
                }
                return true;
            }

            private boolean isPingAllowed() {
                // The condition reduces to sendingPings || !lastPingSucceeded. After STOP and a
                // successful ping the chain ends; after STOP and a failure it keeps retrying.
                return !Thread.currentThread().isInterrupted() && (pingIntervalSeconds != -1) &&
                        (sendingPings || (!sendingPings && !lastPingSucceeded));
            }

            private void schedulePing() {
                if (isPingAllowed()) {
                    // Seconds become milliseconds, for example 60 becomes 60000. The long cast
                    // comes before the multiply so large intervals do not overflow int.
                    handler.sendEmptyMessageDelayed(MessageType.PING.code, ((long)pingIntervalSeconds) * 1000);
                }
            }
        });
        // Releasing before the rest of the setup is harmless. Messages queued meanwhile run only
        // once Looper.loop starts, after the interval and the builder are set.
        readySemaphore.release();
        // first ping: handshake if no instance uuid is stored yet
        MessageType type = MessageType.PING_FIRST_MANDATORY;
        instanceUuid = Utils.getStringPref(context, "instanceUuid");
        // A missing or whitespace-only stored value counts as absent; otherwise the trimmed value
        // is kept.
        if (instanceUuid == null || (instanceUuid = instanceUuid.trim()).length() == 0) {
            // first occurrence
            type = MessageType.HANDSHAKE;
            instanceUuid = null;
        }
        // The first ping is queued whatever sendingPings is. lastPingSucceeded starts false, so it
        // is attempted unless the interval is -1 or the thread is interrupted.
        handler.sendEmptyMessageDelayed(type.code, 5 * 1000);
        pingIntervalSeconds = Utils.getIntPref(context,"timeIntervalSeconds_Ping");
        environmentBuilder = new EnvironmentChangeBuilder(context);
        // Blocks until LooperQuitTask quits the looper. Afterwards sendMessage sees a null handler
        // and logs a stack trace instead of posting.
        Looper.loop();
        // this point reached when looper quits execution
        handler = null;
    }

    /**
     * The package carries the api key while no uuid is known, otherwise the instance uuid. A JSON
     * error inside is logged, and the package is returned without events.
     */
    final JSONObject buildPackage(MessageType type, long eventNumber, String eventUuid, Map environmentBundle) throws JSONException {
        JSONObject pack = new JSONObject();
        if (instanceUuid == null) {
            pack.put("api_key", BriviriaSDK.getSdkKey());
        } else {
            pack.put("instance_uuid", instanceUuid);
        }
        try {
            JSONArray pings = new JSONArray();
            JSONObject record = new JSONObject();
            record.put("event_client_num", eventNumber);
            record.put("event_client_uuid", eventUuid);
            record.put("event_type", type.name());
            record.put("event_timestamp", Utils.formatTimestamp(System.currentTimeMillis()));
            // The environment is attached only when there are changes.
            if (environmentBundle != null && !environmentBundle.isEmpty()) {
                record.put("environment", Utils.toJsonObject(environmentBundle));
            }
            // This replaces the empty array above. Earlier unacknowledged records come first and
            // the current record last, so two earlier failed pings give three events.
            pings = Utils.toJsonArray(pingRecords);

            pings.put(record);
            pack.put("events", pings);
        } catch (JSONException je) {
            Logger.logException(je);
        }
        return pack;
    }

    /**
     * Returns false only when the permission is held and the active network is missing or not
     * connected or connecting. Without the permission, with no service, or on an error, the
     * network counts as available.
     */
    final boolean isNetworkAvailable() {
        if (Utils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            try {
                ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null)
                    return true;
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                return activeNetwork != null && (activeNetwork.isConnected() || activeNetwork.isConnectedOrConnecting());
            } catch (Exception ex) {
                // treat the network as available when it cannot be checked
            }
        }

        return true;
    }

    /**
     * Returns null when there is no body or it lacks "instance_uuid".
     */
    private static String extractInstanceUuid(ResponsePacket response) {
        String uuid = null;
        JSONObject json = response.getJson();
        if (json != null) {
            if (json.has("instance_uuid")) {
                try {
                    uuid = json.getString("instance_uuid");
                } catch (JSONException e) {
                    // cannot be thrown here
                }
            }
        }
        return uuid;
    }

    /**
     * Can be called from any thread; the message runs later on the worker's looper.
     */
    public final void sendMessage(MessageType type) {
        if (handler != null) {
            handler.sendEmptyMessage(type.code);
        } else {
            Logger.logStackTrace();
        }
    }

    void performPing(MessageType type) {
        // keep the previously computed environment if it was not delivered
        boolean keepEnvironment = (!lastPingSucceeded && environmentSent);
        lastPingSucceeded = false;
        // treats individual ping processing time as separate event
        long pingStartTime = System.currentTimeMillis();
        Map pingRecord = new HashMap();
        // The counter advances before the network check, so an offline attempt uses up a number
        // without adding a record.
        ++eventNumber; // increment each ping event
        // Offline, nothing is sent and lastPingSucceeded stays false, so the chain continues even
        // after STOP.
        if (isNetworkAvailable()) {
            try {
                if (!keepEnvironment) {
                    environmentBuilder.computeChanges(context);
                    environmentSent = true;
                }
                Map environmentProps = environmentBuilder.getChangedProperties();
                String eventUuid = UUID.randomUUID().toString();
                pingRecord.put("event_client_uuid", eventUuid);
                JSONObject pack = buildPackage(type, eventNumber, eventUuid, environmentProps);
                Set pendingExceptions = Logger.getPendingExceptions();
                if (!pendingExceptions.isEmpty()) {
                    // add pending exceptions
                    pack.put("exceptions", Utils.toJsonArray(pendingExceptions));
                }
                ResponsePacket response = HttpClient.sendSessionData(pack);
                // Only 200 counts as success. Any other code, including -1, leaves the records and
                // exceptions pending for the next ping.
                if (response.getResponseCode() == 200) {
                    if (instanceUuid == null) {
                        // When the reply has no uuid, this stays null and the next ping sends the
                        // api key again.
                        instanceUuid = extractInstanceUuid(response);
                        Utils.saveStringPref(context, "instanceUuid", instanceUuid);
                    }
                    if (response.hasField(ResponsePacket.Field.PingInterval)) {
                        // The new interval applies to the schedulePing that follows this ping.
                        // Because it is persisted, a -1 also disables pinging after a restart.
                        pingIntervalSeconds = response.getPingInterval();
                        Utils.saveIntPref(context, "timeIntervalSeconds_Ping", pingIntervalSeconds);
                    }
                    if (!environmentProps.isEmpty()) {
                        environmentBuilder.saveProperties(context);
                    }
                    if (! pendingExceptions.isEmpty()) {
                        Logger.markExceptionsSent(pendingExceptions);
                    }
                    // Clearing happens before the finally block adds this ping's record. After a
                    // success the list holds just this ping's record for the next package.
                    pingRecords.clear();
                    lastPingSucceeded = true;
                }
            } catch (Exception ex) {
                lastPingSucceeded = false;
                Logger.logException(ex);
            } finally {
                // The duration covers building, sending and the reply. The record is kept on
                // success and on failure.
                Long duration = System.currentTimeMillis() - pingStartTime;
                pingRecord.put("ping_duration", duration);
                pingRecords.add(pingRecord);
            }
        }
    }
}

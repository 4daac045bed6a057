package com.briviria.sdk.android.processor;

import com.briviria.sdk.android.event.MessageType;
import com.briviria.sdk.android.logger.Logger;

public class WorkManager {

    private WorkerThread workerThread;

    /**
     * Until a worker thread is attached, messages are dropped and a stack trace is logged instead.
     */
    public final void sendMessage(MessageType type) {
        if (workerThread != null) {
            workerThread.sendMessage(type);
        } else {
            Logger.logStackTrace();
        }
    }
}

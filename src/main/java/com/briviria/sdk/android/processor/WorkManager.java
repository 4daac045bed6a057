package com.briviria.sdk.android.processor;

import android.content.Context;

import com.briviria.sdk.android.event.MessageType;
import com.briviria.sdk.android.logger.Logger;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class WorkManager {

    private WorkerThread workerThread;

    /**
     * Starts the worker on a thread of its own and returns once its handler exists, so messages
     * sent from now on are not dropped.
     */
    public WorkManager(Context context) {
        Semaphore readySemaphore = new Semaphore(0);
        WorkerThread worker = new WorkerThread(context, new ArrayList(), readySemaphore);
        new Thread(worker, "BriviriaSDK").start();
        readySemaphore.acquireUninterruptibly();
        workerThread = worker;
    }

    /**
     * Quits the worker's looper; run() then clears the handler.
     */
    public final void stop() {
        LooperQuitTask quitTask = new LooperQuitTask();
        quitTask.workerThread = workerThread;
        workerThread.handler.post(quitTask);
    }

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

/*
 * Posted to the worker's handler, it quits that thread's looper.
 */
package com.briviria.sdk.android.processor;

class LooperQuitTask implements Runnable {

    WorkerThread workerThread;

    @Override
    public void run() {
        workerThread.handler.getLooper().quit();
    }
}

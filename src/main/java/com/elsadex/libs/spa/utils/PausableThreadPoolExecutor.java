/*
 * Adds a pause gate to ThreadPoolExecutor. pause sets a flag under mPauseLock, and every worker
 * checks that flag in beforeExecute before running a task, waiting on mUnpaused while it is set.
 * resume clears the flag and wakes all waiting workers.
 */
package com.elsadex.libs.spa.utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A ThreadPoolExecutor whose workers wait before starting each task while it is paused. Running
 * tasks are not affected.
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {

    private final ReentrantLock mPauseLock = new ReentrantLock();
    private final Condition mUnpaused = mPauseLock.newCondition();
    /**
     * Read and written only while mPauseLock is held.
     */
    private boolean mIsPaused;

    public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
                                      BlockingQueue<Runnable> workQueue) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        mPauseLock.lock();
        try {
            // A loop rather than an if, because await can return spuriously, or the pool may have
            // been paused again before this worker got the lock back.
            while (mIsPaused) {
                mUnpaused.await();
            }
        } catch (InterruptedException ie) {
            // shutdownNow interrupts waiting workers; keep the flag so the task sees it.
            t.interrupt();
        } finally {
            mPauseLock.unlock();
        }
    }

    public void pause() {
        mPauseLock.lock();
        try {
            mIsPaused = true;
        } finally {
            mPauseLock.unlock();
        }
    }

    public void resume() {
        mPauseLock.lock();
        try {
            mIsPaused = false;
            // Uses signalAll because several workers may be waiting, each in front of a different
            // task.
            mUnpaused.signalAll();
        } finally {
            mPauseLock.unlock();
        }
    }
}

/*
 * Tracks the life of a shared resource with atomic flags guarded by a read-write lock: whether it
 * has been recycled, is allocated and by which thread, is locked, and has been disposed. Recycling
 * only marks the resource; the disposal flag can go from false to true once, and whichever call
 * flips it returns true, telling its caller to do the disposal. A recycle from a thread other than
 * the allocating one leaves disposal to a later freeAndRecycle, checkRecycle or unlockAndRecycle.
 */
package tv.dratenix.rendering.utils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import tv.dratenix.support.LoiLog;

public final class ResourceLock {
    /**
     * Writers take the write lock so each check-then-set sequence runs as one step; the atomics
     * alone would not make the sequence atomic.
     */
    private ReadWriteLock mLock = new ReentrantReadWriteLock();
    private AtomicBoolean mIsLocked = new AtomicBoolean();
    private AtomicBoolean mIsAllocated = new AtomicBoolean();
    private AtomicLong mAllocThreadId = new AtomicLong();
    private AtomicBoolean mIsRecycled = new AtomicBoolean();
    private AtomicBoolean mIsDisposed = new AtomicBoolean();

    /**
     * Example: thread A allocs, thread B calls recycle and gets false, then A calls freeAndRecycle
     * and gets true. A second recycle always returns false, even when the first one deferred
     * disposal.
     */
    public boolean recycle() {
        mLock.writeLock().lock();
        try {
            if (mIsRecycled.getAndSet(true)) {
                return false;
            }
            // Deferred case: the recycled flag stays set, so alloc and lock now fail, but disposal
            // waits for the owner.
            if (mIsAllocated.get() && (Thread.currentThread().getId() != mAllocThreadId.get())) {
                return false;
            }
            return (!mIsDisposed.getAndSet(true));
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    public boolean isRecycled() {
        mLock.readLock().lock();
        try {
            return mIsRecycled.get();
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Lets any caller claim a disposal that an earlier recycle deferred; returns false if nothing
     * is recycled or disposal already happened.
     */
    public boolean checkRecycle() {
        mLock.writeLock().lock();
        try {
            if (mIsRecycled.get()) {
                return (!mIsDisposed.getAndSet(true));
            }
            return false;
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    public boolean alloc() {
        mLock.writeLock().lock();
        try {
            if (mIsRecycled.get()) {
                return false;
            }
            // A second alloc from another thread only logs a warning; ownership still moves to the
            // caller below.
            if (mIsAllocated.getAndSet(true)) {
                if (Thread.currentThread().getId() != mAllocThreadId.get()) {
                    LoiLog.w("Already allocated on other thread.");
                }
            }
            mAllocThreadId.set(Thread.currentThread().getId());
            return true;
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Returns false when nothing is allocated; it does not check which thread frees.
     */
    public boolean free() {
        mLock.writeLock().lock();
        try {
            if (mIsAllocated.getAndSet(false)) {
                mAllocThreadId.set(0);
                return true;
            }
            return false;
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Clears the allocation whoever owns it, then claims disposal if a recycle is pending.
     */
    public boolean freeAndRecycle() {
        mLock.writeLock().lock();
        try {
            mIsAllocated.set(false);
            mAllocThreadId.set(0);
            if (mIsRecycled.get()) {
                return (!mIsDisposed.getAndSet(true));
            }
            return false;
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    public boolean isLocked() {
        mLock.readLock().lock();
        try {
            return mIsLocked.get();
        }
        finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * The locked flag is only recorded; nothing here blocks on it, and recycle disposes without
     * reading it.
     */
    public boolean lock() {
        mLock.writeLock().lock();
        try {
            if (mIsRecycled.get()) {
                return false;
            }
            mIsLocked.set(true);
            return true;
        }
        finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Clears the locked flag even if lock was never called, then claims any pending disposal.
     */
    public boolean unlockAndRecycle() {
        mLock.writeLock().lock();
        try {
            mIsLocked.set(false);
            if (mIsRecycled.get()) {
                return (!mIsDisposed.getAndSet(true));
            }
            return false;
        }
        finally {
            mLock.writeLock().unlock();
        }
    }
}

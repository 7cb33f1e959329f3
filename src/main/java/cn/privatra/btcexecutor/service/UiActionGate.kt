/*
 * Serializes UI actions behind one process-wide flag plus the owner name and acquisition time.
 * tryAcquire and release take the object's monitor. acquire polls tryAcquire every 25 ms, and each
 * attempt first lets maybeClearStale free a lock held too long, so a holder that never releases
 * blocks others for at most 45 seconds. withBlocking and tryWith wrap a block in acquire or
 * tryAcquire and always release in finally.
 */
package cn.privatra.btcexecutor.service

import java.util.concurrent.atomic.AtomicBoolean

/**
 * 全局"UI 操作独占锁"，同一时间只允许一个 owner 持有。
 *
 * 用法：
 *   UiActionGate.withBlocking(owner) { ... }       // 阻塞等待取锁后执行，结束时自动释放
 *   UiActionGate.tryWith(owner, onBusy) { ... }    // 取不到锁时调用 onBusy
 *   UiActionGate.tryAcquire(owner)                 // 取不到锁时返回 false
 *   UiActionGate.release(owner)                    // 主动释放（需要在 finally 中调用）
 */
object UiActionGate {
    private const val HARD_STALE_MS = 45_000L
    private const val BLANK_OWNER_STALE_MS = 2_000L
    private const val LIVE_ORDER_OWNER = "live_order_execute"
    private const val LIVE_ORDER_TAKEOVER_MS = 8_000L

    private val locked = AtomicBoolean(false)

    @Volatile
    private var activeOwner: String = ""

    @Volatile
    private var acquiredAtMs: Long = 0L

    @Volatile
    private var activeThreadName: String = ""

    fun owner(): String = activeOwner

    fun isBusy(): Boolean = locked.get()

    fun busyAgeMs(nowMs: Long = System.currentTimeMillis()): Long {
        // Returns 0 when the lock is free or no timestamp is set; for example, taken at 1000 and
        // read at 9500 gives 8500.
        return if (!locked.get() || acquiredAtMs <= 0L) 0L else nowMs - acquiredAtMs
    }

    /**
     * 阻塞等待独占锁，拿到锁后执行 block，结束时自动释放锁。
     */
    fun <T> withBlocking(owner: String, block: () -> T): T {
        acquire(owner)
        try {
            return block()
        } finally {
            release(owner)
        }
    }

    /**
     * 同步阻塞拿锁，直到拿到为止。
     */
    fun acquire(owner: String) {
        // There is no timeout: the loop ends only when the holder releases or the lock turns
        // stale.
        while (!tryAcquire(owner)) {
            maybeClearStale(owner)
            Thread.sleep(25)
        }
    }

    /**
     * 尝试取锁；拿不到时返回 false。
     * 注意：调用方拿到 true 之后必须保证最后调用 [release]。
     */
    @Synchronized
    fun tryAcquire(owner: String): Boolean {
        // This runs inside the same monitor, so the stale check and the compare-and-set cannot
        // interleave with release.
        maybeClearStale(owner)
        val acquired = locked.compareAndSet(false, true)
        if (acquired) {
            activeOwner = owner
            acquiredAtMs = System.currentTimeMillis()
            activeThreadName = Thread.currentThread().name
        }
        return acquired
    }

    /**
     * 尝试取锁后执行 block 并自动释放；拿不到锁时以当前持有者（为空时为 "unknown"）调用 onBusy。
     */
    fun <T> tryWith(owner: String, onBusy: (currentOwner: String) -> T, block: () -> T): T {
        if (!tryAcquire(owner)) {
            // The lock was not taken on this path, so nothing is released.
            return onBusy(activeOwner.ifBlank { "unknown" })
        }
        try {
            return block()
        } finally {
            release(owner)
        }
    }

    @Synchronized
    fun release(owner: String) {
        // Matching is by owner string, not thread, so a mismatched name leaves the lock held and
        // any caller passing the current name frees it.
        if (activeOwner == owner && locked.compareAndSet(true, false)) {
            activeOwner = ""
            acquiredAtMs = 0L
            activeThreadName = ""
        }
    }

    // 强制回收过期的锁：持有者为空且超过 2 秒、实时下单抢占超过 8 秒、或任何持有超过 45 秒。
    @Synchronized
    private fun maybeClearStale(nextOwner: String) {
        if (!locked.get()) return
        val owner = activeOwner
        val age = busyAgeMs()
        val blankOwnerStale = owner.isBlank() && age >= BLANK_OWNER_STALE_MS
        // Only the live-order owner gets the shorter limit: at age 8500 it frees the lock from any
        // holder, while other callers wait until 45000.
        val liveOrderTakeover = nextOwner == LIVE_ORDER_OWNER && age >= LIVE_ORDER_TAKEOVER_MS
        val genericStale = age >= HARD_STALE_MS
        if (blankOwnerStale || liveOrderTakeover || genericStale) {
            activeOwner = ""
            acquiredAtMs = 0L
            activeThreadName = ""
            // The flag is cleared last so that the compareAndSet which follows in tryAcquire can
            // succeed.
            locked.set(false)
        }
    }
}

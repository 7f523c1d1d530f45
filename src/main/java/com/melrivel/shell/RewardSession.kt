package com.melrivel.shell

/**
 * Rewarded-ad settlement state machine (plain class, no SDK / UI dependency).
 *
 *   - Closed/timeout: if no reward was given in this round -> NotCompleted
 *   - Reward received: settles once -> Verified (no close callback awaited)
 *   - Failure: Failed(msg)
 *   - fail may be called even after settlement -> only releases onFinished, won't overwrite the result
 *
 * onSettled is called at most once; onFinished is called at most once.
 */
class RewardSession(
    private val onSettled: (Settlement) -> Unit,
    private val onFinished: () -> Unit
) {
    sealed class Settlement {
        object NotCompleted : Settlement()
        data class Verified(val transId: String?) : Settlement()
        data class Failed(val msg: String) : Settlement()
    }

    private var settled = false
    private var finished = false
    private var rewarded = false
    private var transId: String? = null

    fun isSettled(): Boolean = settled

    /** Reward received: settles as Verified if not yet settled. */
    fun onReward(transId: String?) {
        if (settled) return
        rewarded = true
        this.transId = transId
        settled = true
        onSettled(Settlement.Verified(transId))
    }

    /** Closed/timeout: reward received first -> Verified; else NotCompleted. Always finishes. */
    fun onClosedOrTimeout() {
        if (!settled) {
            settled = true
            onSettled(if (rewarded) Settlement.Verified(transId) else Settlement.NotCompleted)
        }
        finish()
    }

    /** Failure: report once (if not yet settled); always finishes. */
    fun fail(msg: String) {
        if (!settled) {
            settled = true
            onSettled(Settlement.Failed(msg))
        }
        finish()
    }

    private fun finish() {
        if (finished) return
        finished = true
        onFinished()
    }
}

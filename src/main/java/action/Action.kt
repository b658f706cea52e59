package action

import work.WorkDispatcher

/** The caller's work, run on a WorkDispatcher's queue. */
interface Action {
    fun perform()
}

/** Performs one action for its dispatcher. */
class ActionRunner(@JvmField val action: Action, @JvmField val dispatcher: WorkDispatcher) : Runnable {
    override fun run() {
        action.perform()
    }
}

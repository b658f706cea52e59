/*
 * Holds the ExecutorService on which dispatched work is queued.
 */
package work

import java.util.concurrent.ExecutorService

class WorkDispatcher(@JvmField val queue: ExecutorService)

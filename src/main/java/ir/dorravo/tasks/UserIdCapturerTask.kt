/*
 * Adapts user-ID capture to the (TaskResult) -> Unit shape TaskScheduler expects, forwarding the
 * result to Metrix.userIdProvider.captureUserId.
 */
package ir.dorravo.tasks

import ir.dorravo.Metrix
import ir.dorravo.internal.task.TaskResult

object UserIdCapturerTask {
    object Options : (TaskResult) -> Unit {
        override fun invoke(result: TaskResult) = Metrix.userIdProvider.captureUserId(result)
    }
}

/*
 * Runs tasks after a delay on one dedicated scheduler thread, handing each run a TaskResult whose
 * retry schedules the same task again with the same delay, while success only logs. With a 300 ms
 * delay the first try runs after about 300 ms and a retry about 300 ms later.
 */
package ir.dorravo.internal.task

import ir.dorravo.internal.log.Mlog
import ir.dorravo.utils.common.Time
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class TaskScheduler {
    private val executor = Executors.newSingleThreadScheduledExecutor()

    fun scheduleTask(task: (TaskResult) -> Unit, initialDelay: Time) {
        executor.schedule({ task(TaskResult { scheduleTask(task, initialDelay) }) }, initialDelay.toMillis(), TimeUnit.MILLISECONDS)
    }
}

class TaskResult(private val again: () -> Unit) {
    fun retry() = again()

    fun success() = Mlog.debug("Task", "Succeeded")
}

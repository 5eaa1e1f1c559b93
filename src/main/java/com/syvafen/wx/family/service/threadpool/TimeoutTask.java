/*
 * Timer callback that enforces a task's timeout by checking the handle's state when it fires: a
 * waiting task is removed from the queue, a running one has its pool thread terminated, and either
 * way the task object is told which kind of timeout occurred.
 */
package com.syvafen.wx.family.service.threadpool;

import java.util.TimerTask;

/**
 * 实现用于TaskHandle超时操作的TimerTask类
 */
public class TimeoutTask extends TimerTask {
    private TaskQueue taskQueue = null;

    private TaskHandleImpl taskHandle = null;

    /**
     * 构建超时运行对象
     * 
     * @param taskQueue
     *            任务队列对象
     * @param handle
     *            执行的代理对象
     */
    protected TimeoutTask(TaskQueue taskQueue, TaskHandleImpl handle) {
        this.taskQueue = taskQueue;
        taskHandle = handle;
    }

    /**
     * 携带代理对象的超时任务的运行方法，通过TaskObject来通知超时响应
     */
    @Override
    public void run() {
        if ((taskHandle == null) || (taskQueue == null)) {
            return;
        }

        // 根据任务当前状态实现超时代理功能
        switch (taskHandle.getState()) {
            case TaskHandle.TASK_STATE_WAITING:
                taskQueue.removeTask(taskHandle);
                taskHandle.getTaskObject().onTaskResponse(TaskObject.RESPONSE_TIMEOUT_ONRUN);
                break;
            case TaskHandle.TASK_STATE_RUNNING:
                taskQueue.terminateTaskRunning(taskHandle.getTaskThread(), taskHandle);
                taskHandle.getTaskObject().onTaskResponse(TaskObject.RESPONSE_TIMEOUT_RUNNING);
                break;
            // Finished, cancelled or uninitialized tasks need nothing, so a timer firing after the
            // task has ended has no effect.
            default:
                break;
        }
    }
}

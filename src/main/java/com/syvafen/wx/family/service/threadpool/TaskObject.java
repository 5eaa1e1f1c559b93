/*
 * Defines a unit of work for the thread pool: runTask does the work and may throw
 * InterruptedException to stop, onCancelTask lets the handle cancel it, and onTaskResponse reports
 * the outcome with one of the three codes below. The timer methods attach, start and stop a
 * timeout TimerTask around a run.
 */
package com.syvafen.wx.family.service.threadpool;

import java.util.TimerTask;

/**
 * 任务接口，任务操作应编写在覆写runTask()方法中，并必需覆写onCancelTask()中的任务取消方法。
 * 任务开始、结束视情况调用相关api
 * 
 * 
 */
public interface TaskObject {
    /**
     * Sent when the task ends normally.
     */
    public final static int RESPONSE_SUCCESS = 0;

    public final static int RESPONSE_TIMEOUT_ONRUN = 1;

    public final static int RESPONSE_TIMEOUT_RUNNING = 2;

    
    /**
     * 启动任务超时计时器
     */
    public void startTimeoutTimer();

    /**
     * 终止计时器，如尚未启动，不做任何动作
     */
    public void stopTimeoutTimer();

    /**
     * 设置超时时执行的任务
     * 
     * @param timeoutTask
     *            超时任务
     */
    public void setTimeoutTask(TimerTask timeoutTask);

    /**
     * 任务代理对象调用此方法取消当前任务。 一般只在超时时调用。
     */
    public void onCancelTask();

    /**
     * 任务开始执行。此方法由任务代理对象或线程池线程调用。
     * 
     * @exception InterruptedException
     *                通知线程终止任务
     */
    public void runTask() throws InterruptedException;

    /**
     * 任务状态回调通知。当任务结束时或超时取消时作出取消，具体提示消息
     * 
     * @param nResponse
     *            RESPONSE_SUCCESS:任务成功结束
     *            RESPONSE_TIMEOUT_ONRUN:任务未开始执行超时 
     *            RESPONSE_TIMEOUT_RUNNING
     *            :任务开始执行超时
     */
    public void onTaskResponse(int nResponse);

}

package com.syvafen.wx.family.service.threadpool;

/**
 * 任务代理承接类的标识接口
 * 
 */
public interface TaskHandle {
	/**
	 * 任务未进行初始化
	 */
    public final static int TASK_STATE_INITIALIZE = 0;

    /**
     * 任务位于等待队列中
     */
    public final static int TASK_STATE_WAITING = 1;

    /**
     * 任务正在运行
     */
    public final static int TASK_STATE_RUNNING = 2;

    /**
     * 任务已结束
     */
    public final static int TASK_STATE_FINISHED = 3;

    /**
     * 任务被取消，从等待队列中取消成功
     */
    public final static int TASK_STATE_CANCEL = 4;

    /**
     * 任意队列中的任务被取消，需中断线程池线程的工作，从而取消任务
     */
    public final static int TASK_STATE_CANCELRUNNING = 5;
    
    /**
     * 获取任务对象
     */
    public TaskObject getTaskObject();
    
    /**
     * 取消当前任务
     * 
     * @return 任务取消成功和失败状态
     */
    public boolean cancel();

    /**
     * 获取当前任务的状态
     * 
     * @return 任务状态码
     */
    public int getState();

}

/*
 * Handle on one queued task: TaskQueue writes its state and worker thread as the task moves from
 * waiting to running, and cancel passes the request back to the queue.
 */
package com.syvafen.wx.family.service.threadpool;

/**
 * 队列中一个任务的代理：状态、执行线程，以及取消。
 */
public class TaskHandleImpl implements TaskHandle {
	private final TaskQueue taskQueue;
	private final TaskObject taskObject;
	private volatile int state = TASK_STATE_INITIALIZE;
	private volatile Thread taskThread;

	TaskHandleImpl(TaskQueue taskQueue, TaskObject taskObject) {
		this.taskQueue = taskQueue;
		this.taskObject = taskObject;
	}

	@Override
	public TaskObject getTaskObject() {
		return taskObject;
	}

	/** 等待中的任务移出队列，运行中的任务中断其线程 */
	@Override
	public boolean cancel() {
		// The state is read here without the queue's lock, and both queue methods check it again
		// under that lock before they act.
		switch (state) {
		case TASK_STATE_WAITING:
			return taskQueue.removeTask(this);
		case TASK_STATE_RUNNING:
			taskQueue.terminateTaskRunning(taskThread, this);
			return true;
		default:
			return false;
		}
	}

	@Override
	public int getState() {
		return state;
	}

	void setState(int state) {
		this.state = state;
	}

	public Thread getTaskThread() {
		return taskThread;
	}

	void setTaskThread(Thread taskThread) {
		this.taskThread = taskThread;
	}
}

/*
 * Runs queued TaskObjects with at most maxRunning at once, each on a new thread of its own.
 * addTask appends a handle to the FIFO waiting list, starts its timeout and calls schedule. Each
 * worker frees its slot when its task ends and calls schedule again to start the next waiting
 * task. The waiting list, running and every handle's state change only under this object's lock.
 */
package com.syvafen.wx.family.service.threadpool;

import java.util.LinkedList;

/**
 * 最多同时运行 maxRunning 个任务的队列。每个任务加入时开始计时（TimeoutTask），
 * 正常结束时收到 RESPONSE_SUCCESS。
 */
public class TaskQueue {
	private final int maxRunning;
	private final LinkedList<TaskHandleImpl> waiting = new LinkedList<TaskHandleImpl>();
	private int running;

	public TaskQueue(int maxRunning) {
		// A limit of zero or less becomes 1.
		this.maxRunning = Math.max(1, maxRunning);
	}

	public TaskHandle addTask(TaskObject task) {
		TaskHandleImpl handle = new TaskHandleImpl(this, task);
		synchronized (this) {
			handle.setState(TaskHandle.TASK_STATE_WAITING);
			waiting.add(handle);
		}
		// Set before startTimeoutTimer so the timer has a TimerTask to start, which means the
		// clock counts from here and not from when the task begins running.
		task.setTimeoutTask(new TimeoutTask(this, handle));
		task.startTimeoutTimer();
		schedule();
		return handle;
	}

	/** 从等待队列移除；任务不在等待中时返回 false */
	public synchronized boolean removeTask(TaskHandleImpl handle) {
		if (handle.getState() != TaskHandle.TASK_STATE_WAITING || !waiting.remove(handle)) {
			return false;
		}
		handle.setState(TaskHandle.TASK_STATE_CANCEL);
		return true;
	}

	/** 中断运行中的任务并通知它取消 */
	public void terminateTaskRunning(Thread thread, TaskHandleImpl handle) {
		synchronized (this) {
			if (handle.getState() != TaskHandle.TASK_STATE_RUNNING) {
				return;
			}
			handle.setState(TaskHandle.TASK_STATE_CANCELRUNNING);
		}
		if (thread != null) {
			thread.interrupt();
		}
		handle.getTaskObject().onCancelTask();
	}

	private void schedule() {
		while (true) {
			Thread thread;
			synchronized (this) {
				// Example: with maxRunning 2 and three tasks added, the loop starts two threads
				// and returns, and the third waits until one runTask ends and calls schedule.
				if (running >= maxRunning || waiting.isEmpty()) {
					return;
				}
				final TaskHandleImpl handle = waiting.removeFirst();
				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						runTask(handle);
					}
				});
				handle.setTaskThread(thread);
				handle.setState(TaskHandle.TASK_STATE_RUNNING);
				running++;
			}
			thread.start();
		}
	}

	private void runTask(TaskHandleImpl handle) {
		TaskObject task = handle.getTaskObject();
		boolean finished = false;
		try {
			task.runTask();
			synchronized (this) {
				// Only a task still RUNNING counts as finished, so one that cancel moved to
				// CANCELRUNNING gets no success response.
				if (handle.getState() == TaskHandle.TASK_STATE_RUNNING) {
					handle.setState(TaskHandle.TASK_STATE_FINISHED);
					finished = true;
				}
			}
		} catch (InterruptedException e) {
			// 超时或取消：已由 terminateTaskRunning 通知
		} finally {
			synchronized (this) {
				// The slot is freed however the task ended.
				running--;
			}
		}
		if (finished) {
			task.stopTimeoutTimer();
			task.onTaskResponse(TaskObject.RESPONSE_SUCCESS);
		}
		schedule();
	}
}

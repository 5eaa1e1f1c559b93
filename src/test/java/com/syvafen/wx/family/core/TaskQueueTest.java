/*
 * Checks TaskQueue time-outs with one worker and three tasks. The slow task overruns its 300 ms
 * limit while running. The second task's 100 ms limit expires while it waits behind the slow one.
 * The last task must still succeed. Task records every callback and schedules whatever TimerTask
 * the queue hands it on one shared Timer.
 */
package com.syvafen.wx.family.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvafen.wx.family.service.threadpool.TaskObject;
import com.syvafen.wx.family.service.threadpool.TaskQueue;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** A task's time-out in TaskQueue: running tasks are interrupted, waiting ones dropped. */
public class TaskQueueTest {

	static class Task implements TaskObject {
		/**
		 * A daemon timer never keeps the JVM alive after the test ends.
		 */
		static final Timer TIMER = new Timer(true);
		final long timeout, work;
		final List<Integer> responses = new CopyOnWriteArrayList<Integer>();
		volatile boolean ran, interrupted, cancelled;
		TimerTask timeoutTask;

		Task(long timeout, long work) {
			this.timeout = timeout;
			this.work = work;
		}

		public void startTimeoutTimer() { TIMER.schedule(timeoutTask, timeout); }
		public void stopTimeoutTimer() { timeoutTask.cancel(); }
		public void setTimeoutTask(TimerTask t) { timeoutTask = t; }
		public void onCancelTask() { cancelled = true; }
		public void onTaskResponse(int n) { responses.add(n); }

		/**
		 * The sleep serves as work; an interrupt is recorded and rethrown so the queue sees it.
		 */
		public void runTask() throws InterruptedException {
			ran = true;
			try {
				Thread.sleep(work);
			} catch (InterruptedException e) {
				interrupted = true;
				throw e;
			}
		}
	}

	@Test
	public void timeoutsStopRunningAndWaitingTasks() throws Exception {
		// A single worker runs the tasks strictly one after another.
		TaskQueue queue = new TaskQueue(1);
		Task slow = new Task(300, 5000);
		Task queued = new Task(100, 0);
		Task next = new Task(5000, 0);
		queue.addTask(slow);
		queue.addTask(queued);
		queue.addTask(next);
		// Polls up to 4 s for the last task's response, then pauses 100 ms so late callbacks on
		// the other tasks land before the asserts.
		long end = System.currentTimeMillis() + 4000;
		while (next.responses.isEmpty() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		Thread.sleep(100);
		assertEquals(List.of(TaskObject.RESPONSE_TIMEOUT_RUNNING), slow.responses);
		assertTrue(slow.interrupted && slow.cancelled);
		assertEquals(List.of(TaskObject.RESPONSE_TIMEOUT_ONRUN), queued.responses);
		// The 100 ms limit ran out while the slow task held the only worker, so this task was
		// dropped unrun.
		assertFalse(queued.ran);
		assertEquals(List.of(TaskObject.RESPONSE_SUCCESS), next.responses);
	}
}

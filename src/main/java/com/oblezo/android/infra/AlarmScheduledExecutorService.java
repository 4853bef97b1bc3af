/*
 * Splits timer jobs by kind. Ordinary jobs go to a scheduled pool of NTHREAD threads, while
 * wake-up jobs wait in a time-ordered priority queue served by one platform alarm. The queue, the
 * armed-entry record and the id counter are static and guarded by the singleton's monitor.
 * schedule adds a wake-up entry and calls scheduleAlarm, which first runs overdue entries and then
 * arms the alarm for the earliest remaining one. When the alarm fires, doExecute runs the entries
 * due within 100 ms and re-arms for the rest.
 */
package com.oblezo.android.infra;

import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.util.MVTimerJob;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AlarmScheduledExecutorService implements ScheduledExecutorService {
  static String TAG = "scheduler";
  static int NTHREAD = 3;
  static final long OVERTIME = 0;

  private static ExecutorService executorService;
  private static ScheduledExecutorService scheduler;

  private static AlarmScheduledExecutorService self;
  /**
   * Orders entries by absolute due time, earliest first; equal times compare as 0, so their
   * relative order in the queue is unspecified.
   */
  static Comparator<SFuture> comparator = new Comparator<SFuture>() {
    @Override
    public int compare(SFuture o1, SFuture o2) {
      long x = o1.absoluteTime - o2.absoluteTime;
      if (x < 0) {
        return -1;
      } else if (x > 0) {
        return 1;
      }
      return 0;
    }
  };
  /**
   * 50 is only the starting capacity; the queue grows as needed.
   */
  private static PriorityQueue<SFuture> queue = new PriorityQueue<SFuture>(50, comparator);
  /**
   * Entry the platform alarm is currently armed for, or null when none is known to be armed.
   */
  private static SFuture setAlarm;
  private static long autoIncrementUniqueId;

  static {
    // Wake-up entries run on the cached pool, and ordinary jobs run on the scheduled pool.
    executorService = Executors.newCachedThreadPool();
    scheduler = Executors.newScheduledThreadPool(NTHREAD);
  }

  private AlarmScheduledExecutorService() {
  }

  public static AlarmScheduledExecutorService getSelf() {
    if (self == null) {
      self = new AlarmScheduledExecutorService();
    }
    return self;
  }

  @Override
  public void shutdown() {
  }

  @Override
  public List<Runnable> shutdownNow() {
    return null;
  }

  @Override
  public boolean isShutdown() {
    return false;
  }

  @Override
  public boolean isTerminated() {
    return false;
  }

  @Override
  public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
    throw new RuntimeException("not implemented");
  }

  @Override
  public <T> Future<T> submit(Callable<T> task) {
    return null;
  }

  @Override
  public <T> Future<T> submit(Runnable task, T result) {
    return null;
  }

  @Override
  public Future<?> submit(Runnable task) {
    return null;
  }

  @Override
  public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks)
      throws InterruptedException {
    return null;
  }

  @Override
  public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout,
      TimeUnit unit) throws InterruptedException {
    return null;
  }

  @Override
  public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException,
      ExecutionException {
    return null;
  }

  @Override
  public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    return null;
  }

  @Override
  public void execute(Runnable command) {
  }

  @Override
  public ScheduledFuture<?> schedule(final Runnable pCommand, long delay, TimeUnit unit) {
    if (unit != TimeUnit.MILLISECONDS) {
      throw new RuntimeException("implemented only TimeUnit.MILLISECONDS");
    }
    // Every command must be an MVTimerJob; any other Runnable fails this cast with a
    // ClassCastException.
    final MVTimerJob timerJob = (MVTimerJob) pCommand;
    if (timerJob.isWakeUp()) {
      synchronized (this) {
        // The entry stores an absolute wall-clock due time, so a delay of 5000 at time T gives
        // T+5000. The pre-incremented id starts at 1.
        SFuture future =
            new SFuture(System.currentTimeMillis() + delay, ++autoIncrementUniqueId, pCommand);
        queue.add(future);
        Log.d(TAG, "wakeup schedule delay=" + GeneralUtils.convertTime(delay) + " " + future
            + " " + future.command.getClass().getSimpleName());
        scheduleAlarm();
        return future;
      }
    } else {
      Log.d(TAG, "normal schedule delay=" + GeneralUtils.convertTime(delay) + " "
          + pCommand.getClass().getSimpleName());
      Runnable myCommand = new Runnable() {
        @Override
        public void run() {
          long overtime = timerJob.leftoverTime();
          Log.d(TAG, "normal execute (" + GeneralUtils.convertTime(overtime) + ") "
              + timerJob.getClass().getSimpleName());
          timerJob.run();
        }
      };
      // The caller gets the pool's own future for the wrapper job.
      return scheduler.schedule(myCommand, delay, unit);
    }
  }

  private synchronized void scheduleAlarm() {
    cleanQueue();
    SFuture head = queue.peek();
    if (head == null) {
      return;
    }
    // With nothing armed, the head is armed directly. A delay of 0 or less is clamped to 1 ms, so
    // -30 becomes 1.
    if (setAlarm == null) {
      long delay = head.absoluteTime - System.currentTimeMillis();
      Log.e(TAG, "set alarm " + head);
      AlarmReceiver.setAlarm(delay <= 0 ? 1 : delay);
      setAlarm = head;
    }
    // Re-arms only when the head is due sooner than the armed entry: if the alarm is armed for
    // T+5000 and a job is added for T+2000, it re-arms with about 2000 ms. Right after the branch
    // above this test is false, so the alarm is not set twice.
    if (head.absoluteTime < setAlarm.absoluteTime) {
      long delay = head.absoluteTime - System.currentTimeMillis();
      Log.e(TAG, "set alarm " + head);
      AlarmReceiver.setAlarm(delay);
      setAlarm = head;
    }
  }

  /**
   * Runs entries whose time has already passed (OVERTIME is 0) and resets setAlarm so the head
   * gets re-armed. It is called only from synchronized scheduleAlarm.
   */
  private void cleanQueue() {
    Log.d(TAG, "cleanQueue. queue size " + queue.size());
    while (true) {
      SFuture head = queue.peek();
      if (head == null) {
        break;
      }
      long diff = head.absoluteTime - System.currentTimeMillis();
      if (diff < OVERTIME) {
        Log.d(TAG, "clean head " + head);
        queue.poll();
        // Cancelled entries are taken off the queue without running.
        if (!head.isCancelled()) {
          executorService.execute(head.command);
        }
        setAlarm = null;
      } else {
        break;
      }
    }
  }

  /**
   * Drops all pending wake-up entries without running them and forgets the armed entry;
   * AlarmReceiver.cancel calls this after disarming the platform alarm.
   */
  public synchronized void clearQueue() {
    queue.clear();
    setAlarm = null;
  }

  @Override
  public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
    throw new RuntimeException("not implemented");
  }

  @Override
  public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period,
      TimeUnit unit) {
    throw new RuntimeException("not implemented");
  }

  @Override
  public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay,
      TimeUnit unit) {
    throw new RuntimeException("not implemented");
  }

  /**
   * Entry point when the platform alarm fires. Clearing setAlarm first lets the later
   * scheduleAlarm call arm a fresh alarm for whatever remains.
   */
  public void doExecute() {
    Log.d(TAG, "Executing alarm");
    setAlarm = null;
    while (true) {
      // take the first from queue
      SFuture future;
      // Only the peek holds the lock. The peeked entry, not whatever is then at the head, is
      // removed below.
      synchronized (this) {
        future = queue.peek();
      }
      Log.d(TAG, "peek future from queue head=" + future);
      if (future == null) {
        Log.d(TAG, "exec: queue is empty");
        break;
      }
      if (future.isCancelled()) {
        Log.d(TAG, "future cancelled: " + future);
        synchronized (this) {
          queue.remove(future);
        }
        continue;
      }
      // check absolute time of the execution
      long diff = future.absoluteTime - System.currentTimeMillis();
      // Entries due within 100 ms run now instead of getting another alarm. One due 80 ms from now
      // runs immediately; one due 300 ms from now ends the loop and is armed instead.
      if (diff <= 100) {
        synchronized (this) {
          // remove returns false when another thread, such as cleanQueue or clearQueue, already
          // took this entry. In that case it is not run twice, and the loop moves on to the new
          // head.
          if (!queue.remove(future)) {
            continue;
          }
        }
        Log.d(TAG, "wakeup execute " + future + " "
            + future.command.getClass().getSimpleName());
        executorService.execute(future.command);
      } else {
        // scheduleAlarm also runs anything that became overdue before it arms the alarm for the
        // earliest remaining entry.
        scheduleAlarm();
        break;
      }
    }
  }
}

/*
 * A timer job tied to one transaction: when it fires, it starts a TimeoutThread for that
 * transaction and returns 0. toString shows either cancellation or the time left.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.util.MVTimerJob;

public class TimeoutJob extends MVTimerJob
{
  Transaction transaction;
  public TimeoutJob(Transaction t)
  {
    super(false, false);
    transaction = t;
  }

  @Override public String toString()
  {
    if (isCancelled())
      return " Timeout: canceled";
    else
      return " Timeout after: " + leftoverTime();
  }

  // handles the timeout in a separate thread
  @Override
  public long process()
  {
    new TimeoutThread(transaction).start();
    return 0;
  }
}

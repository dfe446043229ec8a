public class SystemClock
  implements Clock
{
  public long startTime;
  public int lastElapsed;
  public int lastReported;
  
  /**
   * Time comes from the wall clock, so there is nothing to advance.
   */
  public void tick() {}
  
  public int elapsed()
  {
    int now = (int)(System.currentTimeMillis() - this.startTime);
    // Report a later time when the clock has not advanced since the previous call
    if (now == this.lastElapsed)
    {
      this.lastElapsed = now;
      now += 15;
    }
    else
    {
      this.lastElapsed = now;
    }
    // Never report an earlier time than the previous report
    if (now < this.lastReported)
    {
      now = this.lastReported;
    }
    this.lastReported = now;
    return now;
  }
  
  public void reset()
  {
    this.startTime = System.currentTimeMillis();
    // -1 so the first reading after reset, even at 0 ms, counts as new.
    this.lastElapsed = -1;
    this.lastReported = 0;
  }
}

public class SystemClock
  implements Clock
{
  public long startTime;
  public int lastElapsed;
  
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
    return now;
  }
  
  public void reset()
  {
    this.startTime = System.currentTimeMillis();
    this.lastElapsed = -1;
  }
}

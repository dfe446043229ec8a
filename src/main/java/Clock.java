/**
 * A time source the scenes poll every frame through elapsed and restart through reset.
 */
public abstract interface Clock
{
  public abstract void tick();
  
  public abstract int elapsed();
  
  public abstract void reset();
}

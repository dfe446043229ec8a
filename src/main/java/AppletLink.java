/**
 * Contains a shared reference to the applet.
 * <p>
 * Classes that need a 'link' to the Applet
 * implement this interface.
 */
public interface AppletLink
{
    /**
     * Interface fields are implicitly static and final, so every implementor shares this one
     * holder; only the applet inside it changes.
     */
    public static AppletRef appletRef = new AppletRef();
}

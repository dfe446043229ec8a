/**
 * Declares an empty public class, which holds no state and defines no behavior.
 */
public class TextureSampler
{
}

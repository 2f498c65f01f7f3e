// Stand-in for the game engine's runtime class, which is not to be had: the running frame.
package RunLoop;

public class CRun
{
}

// Stand-in for the game engine's runtime class, which is not to be had.
package Services;

public class CRect
{
}

// Stand-in for the game engine's runtime class, which is not to be had: creation details of an
// object.
package RunLoop;

public class CCreateObjectInfo
{
}

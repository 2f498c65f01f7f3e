// Stand-in for the game engine's runtime class, which is not to be had: the base of an extension
// object, with its header object and the run it belongs to.
package Extensions;

import RunLoop.CRun;

public class CRunExtension
{
	public CExtension ho = new CExtension();
	public CRun rh = new CRun();
}

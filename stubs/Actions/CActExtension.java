// Stand-in for the game engine's runtime class, which is not to be had: an action call with the
// parameters the host hands it.
package Actions;

import Objects.CObject;

import RunLoop.CRun;

public class CActExtension
{
	private Object[] params;

	public CActExtension(Object... params)
	{
		this.params = params;
	}

	/**
	 * Reads a stored value; the engine evaluates.
	 */
	public int getParamExpression(CRun rh, int num)
	{
		return ((Integer) params[num]).intValue();
	}

	public String getParamExpString(CRun rh, int num)
	{
		return (String) params[num];
	}

	public CObject getParamObject(CRun rh, int num)
	{
		return (CObject) params[num];
	}
}

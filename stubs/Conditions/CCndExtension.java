// Stand-in for the game engine's runtime class, which is not to be had: a condition call with the
// parameters the host hands it.
package Conditions;

import RunLoop.CRun;

public class CCndExtension
{
	private Object[] params;

	public CCndExtension(Object... params)
	{
		this.params = params;
	}

	/**
	 * Stored value, not evaluated.
	 */
	public int getParamExpression(CRun rh, int num)
	{
		return ((Integer) params[num]).intValue();
	}

	public String getParamExpString(CRun rh, int num)
	{
		return (String) params[num];
	}
}

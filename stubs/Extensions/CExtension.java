// Stand-in for the game engine's runtime class, which is not to be had: the extension's header
// object. It keeps every event code raised, in order, for the host to see, and hands an
// expression the parameter the host set.
package Extensions;

import java.util.ArrayList;
import java.util.List;

import Expressions.CValue;

public class CExtension
{
	public List<Integer> events = new ArrayList<Integer>();
	public CValue expParam = new CValue(0);

	public void pushEvent(int code, int param)
	{
		events.add(code);
	}

	public void generateEvent(int code, int param)
	{
		events.add(code);
	}

	// The stand-in carries no event parameter.
	public int getEventParam()
	{
		return 0;
	}

	public CValue getExpParam()
	{
		return expParam;
	}
}

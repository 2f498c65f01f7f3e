// Stand-in for the game engine's runtime class, which is not to be had: a number or a text.
package Expressions;

public class CValue
{
	private int intValue;
	private String stringValue;

	public CValue(int value)
	{
		intValue = value;
	}

	public CValue(String value)
	{
		stringValue = value;
	}

	public int getInt()
	{
		return intValue;
	}

	public String toString()
	{
		return stringValue != null ? stringValue : Integer.toString(intValue);
	}
}

// Stand-in for the game engine's runtime class, which is not to be had: reads an object's property
// block, little-endian.
package Services;

public class CBinaryFile
{
	private byte[] data;
	private int pos;

	public CBinaryFile(byte[] data)
	{
		this.data = data;
	}

	public void skipBytes(int n)
	{
		pos += n;
	}

	public byte readByte()
	{
		return data[pos++];
	}

	public int readInt()
	{
		int value = 0;
		for (int i = 0; i < 4; i++)
			value |= (readByte() & 0xFF) << (8 * i);
		return value;
	}

	// Takes n bytes; the text ends at the first 0.
	public String readString(int n)
	{
		StringBuilder s = new StringBuilder();
		int end = pos + n;
		while (pos < end && data[pos] != 0)
			s.append((char) (data[pos++] & 0xFF));
		pos = end;
		return s.toString();
	}
}

// Stand-in for the game engine's runtime class, which is not to be had: an object of the frame
// with its position, movement and alterable values.
package Objects;

public class CObject
{
	public int hoX;
	public int hoY;
	public RCom roc = new RCom();
	public RVal rov = new RVal();

	public static class RCom
	{
		public int rcDir;
		public int rcSpeed;
		public boolean rcChanged;
		public boolean rcCheckCollides;
	}

	public static class RVal
	{
		public int[] rvValues = new int[3];
		public int rvValueFlags;
	}
}

/*
 * Holds one channel member on the client side: name, IP, numeric id, owning channel and an opaque
 * object the caller can attach. Text to the user is routed through the owning channel, while
 * validity and name are changed only from the same package.
 */
package moo.player;

public class moogameMooUser {
	private String name;
	private String IP;
	private int Id;
	private boolean isValid;
	private moogameMooChannel channel;
	private Object pntObject;

	public moogameMooUser(String userName, String userIP, int id, moogameMooChannel ch) {
		isValid = true;
		pntObject = null;
		name = userName;
		IP = userIP;
		Id = id;
		channel = ch;
	}

	public String GetName() {
		return name;
	}

	public String GetIP() {
		return IP;
	}

	public int GetId() {
		return Id;
	}

	public boolean IsValid() {
		return isValid;
	}

	public moogameMooChannel GetChannel() {
		return channel;
	}

	public void SendText(String Text, int MessageAttributes) {
		// Users marked invalid, such as after leaving a channel, silently drop sends.
		if (isValid) {
			channel.SendUserText(Text, MessageAttributes, GetId());
		}
	}

	public void BlastText(String Text, int MessageAttributes) {
		SendText(Text,MessageAttributes);
  }

	public void SetPrivateData(Object pData) {
		pntObject = pData;
	}

	public Object GetPrivateData() {
		return pntObject;
	}

	protected void SetValid(boolean state) {
		isValid = state;
	}

	protected void SetName(String UserName) {
		name = UserName;
	}
}

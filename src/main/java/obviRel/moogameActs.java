/*
 * Turns an extension action number and its parameters into work on the owning CRunmoogame. action
 * reads each parameter through the CActExtension with the owner's rh, then either stores a setting
 * in an owner field or calls a helper. The send helpers build a byte message whose first byte is
 * the message type and pass it to sendData with the owner's current send method and recipient, so
 * settings such as the recipient must be set before the send that should use them. Player and
 * channel helpers act on the owner's selectedPlayer and selectedChannel. The dead-reckoning
 * helpers keep two linked lists of moogameCDRPlayer, headed by oDRMe and oDRYou.
 */
package obviRel;

import Actions.CActExtension;

import Objects.CObject;

import moo.player.moogameMooPlayer;

/**
 * Carries out extension actions by number for a CRunmoogame object. Parameters are read in order;
 * an action that needs the selected player or channel reports error 5 or 6 and does nothing else.
 */
public class moogameActs
{
	/**
	 * Action numbers run from 0 to 21 without gaps and are matched by value in action.
	 */
	static final int ACT_CONNECT=0;
	static final int ACT_DISCONNECT=1;
	static final int ACT_SIGNON=2;
	static final int ACT_SIGNOFF=3;
	static final int ACT_SETNAME=4;
	static final int ACT_SENDSTRING=5;
	static final int ACT_SENDVALUE=6;
	static final int ACT_SENDOBJECT=7;
	static final int ACT_SETOBJECT=8;
	static final int ACT_SETRECIPIENT=9;
	static final int ACT_SETINIFILE=10;
	static final int ACT_SETINIGROUP=11;
	static final int ACT_SETINIITEM=12;
	static final int ACT_INISAVEVALUE=13;
	static final int ACT_INISAVESTRING=14;
	static final int ACT_INILOADVALUE=15;
	static final int ACT_INILOADSTRING=16;
	static final int ACT_DRADDLOCAL=17;
	static final int ACT_DRADDREMOTE=18;
	static final int ACT_DRPAUSE=19;
	static final int ACT_DRRESUME=20;
	static final int ACT_DRSELECTOBJECT=21;

	/**
	 * The owning object, set once by the constructor; every setting, list head and send call goes
	 * through it.
	 */
	CRunmoogame thisObject;
	public moogameActs (CRunmoogame _object)
	{
		thisObject= _object;
	}

	public void action (int num, CActExtension act)
	{
		// A number that matches no case does nothing and raises no error.
		switch (num)
		{
			case ACT_CONNECT:
				a_Connect(act.getParamExpString(thisObject.rh, 0), act.getParamExpression(thisObject.rh, 1),
					act.getParamExpString(thisObject.rh, 2));
				break;
			case ACT_DISCONNECT:
				a_Disconnect();
				break;
			case ACT_SIGNON:
				a_SignOn(act.getParamExpString(thisObject.rh, 0));
				break;
			case ACT_SIGNOFF:
				a_SignOff();
				break;
			case ACT_SETNAME:
				a_SetName(act.getParamExpString(thisObject.rh, 0));
				break;
			case ACT_SENDSTRING:
				a_SendString(act.getParamExpString(thisObject.rh, 0), act.getParamExpression(thisObject.rh, 1));
				break;
			case ACT_SENDVALUE:
				a_SendValue(act.getParamExpression(thisObject.rh, 0), act.getParamExpression(thisObject.rh, 1));
				break;
			case ACT_SENDOBJECT:
				a_SendObject(act.getParamObject(thisObject.rh, 0), act.getParamExpression(thisObject.rh, 1));
				break;
			case ACT_SETOBJECT:
				a_SetObject(act.getParamObject(thisObject.rh, 0));
				break;
			case ACT_SETRECIPIENT:
				// Stored as given and read by each later string, value and object send; the INI
				// requests ignore it and always address the server.
				thisObject.nSendRecepient = act.getParamExpression(thisObject.rh, 0);
				break;
			case ACT_SETINIFILE:
				thisObject.szINIFilename = act.getParamExpString(thisObject.rh, 0);
				break;
			case ACT_SETINIGROUP:
				thisObject.szINIGroup = act.getParamExpString(thisObject.rh, 0);
				break;
			case ACT_SETINIITEM:
				thisObject.szINIItem = act.getParamExpString(thisObject.rh, 0);
				break;
			case ACT_INISAVEVALUE:
				// All four INI cases go through a_INIRequest: only a saved value passes a number
				// and only a saved string passes text, while the loads send just the names.
				a_INIRequest(CRunmoogame.MOOGAME_INISAVEVALUE, act.getParamExpression(thisObject.rh, 0), "");
				break;
			case ACT_INISAVESTRING:
				a_INIRequest(CRunmoogame.MOOGAME_INISAVESTRING, 0, act.getParamExpString(thisObject.rh, 0));
				break;
			case ACT_INILOADVALUE:
				a_INIRequest(CRunmoogame.MOOGAME_INILOADVALUE, 0, "");
				break;
			case ACT_INILOADSTRING:
				a_INIRequest(CRunmoogame.MOOGAME_INILOADSTRING, 0, "");
				break;
			case ACT_DRADDLOCAL:
				// a_DRAdd returns the new list head, or the old head when no channel is selected,
				// so assigning the result back keeps the list whole in both cases.
				thisObject.oDRMe = a_DRAdd(act.getParamObject(thisObject.rh, 0), act.getParamExpression(thisObject.rh, 1),
					act.getParamExpression(thisObject.rh, 2), thisObject.oDRMe);
				break;
			case ACT_DRADDREMOTE:
				thisObject.oDRYou = a_DRAdd(act.getParamObject(thisObject.rh, 0), act.getParamExpression(thisObject.rh, 1),
					act.getParamExpression(thisObject.rh, 2), thisObject.oDRYou);
				break;
			case ACT_DRPAUSE:
				a_DRPause(act.getParamObject(thisObject.rh, 0), true);
				break;
			case ACT_DRRESUME:
				a_DRPause(act.getParamObject(thisObject.rh, 0), false);
				break;
			case ACT_DRSELECTOBJECT:
				thisObject.oDRObj = act.getParamObject(thisObject.rh, 0);
				break;
		}
	}

	private boolean badPlayer()
	{
		// A missing player and one whose isValid is false both count as bad; the error is raised
		// and the caller skips its action.
		if (thisObject.selectedPlayer==null || !thisObject.selectedPlayer.isValid())
		{
			thisObject.OnError(5, "Bad Player object, you must select a Player.", false);
			return true;
		}
		return false;
	}

	private boolean badChannel()
	{
		if (thisObject.selectedChannel==null || !thisObject.selectedChannel.IsValid())
		{
			thisObject.OnError(6, "Bad Channel object, you must select a Channel.", false);
			return true;
		}
		return false;
	}

	/**
	 * A refused connection leaves the new player invalid, so later player actions report error 5.
	 */
	private void a_Connect(String host, int port, String name)
	{
		// The new player replaces selectedPlayer before Connect runs, so even a failed connect
		// leaves that player selected.
		thisObject.selectedPlayer = new moogameMooPlayer(thisObject);
		thisObject.selectedPlayer.Connect(host, port, name);
	}

	private void a_Disconnect()
	{
		if (!badPlayer())
			thisObject.selectedPlayer.Disconnect();
	}

	private void a_SignOn(String name)
	{
		if (!badPlayer())
			thisObject.selectedChannel = thisObject.selectedPlayer.SignOn(name);
	}

	private void a_SignOff()
	{
		if (!badChannel())
			thisObject.selectedChannel.SignOff();
	}

	private void a_SetName(String name)
	{
		if (!badPlayer())
			thisObject.selectedPlayer.SetName(name);
	}

	private void a_SendString(String text, int subchannel)
	{
		// One type byte plus one byte per char of text; writeString fills from offset 1.
		byte buffer[] = new byte[1 + text.length()];
		thisObject.writeByte(CRunmoogame.MOOGAME_STRING, 0, buffer);
		thisObject.writeString(text, 1, buffer);
		thisObject.sendData(buffer, CRunmoogame.MOOGAME_STRING, subchannel, thisObject.nSendMethod, thisObject.nSendRecepient);
	}

	private void a_SendValue(int value, int subchannel)
	{
		// The type byte, then the value in four bytes at offset 1.
		byte buffer[] = new byte[5];
		thisObject.writeByte(CRunmoogame.MOOGAME_VALUE, 0, buffer);
		thisObject.writeInteger(value, 1, buffer);
		thisObject.sendData(buffer, CRunmoogame.MOOGAME_VALUE, subchannel, thisObject.nSendMethod, thisObject.nSendRecepient);
	}

	/**
	 * The fields that are on, in the order of objectValues, each as 4 little-endian bytes.
	 */
	private void a_SendObject(CObject obj, int subchannel)
	{
		// Example: with only X, Y and direction on, count is 3, the buffer is 13 bytes, and the
		// values land at offsets 1, 5 and 9.
		boolean fields[] = objectFields();
		int values[] = objectValues(obj);
		int count = 0;
		for (int i = 0; i < fields.length; i++)
			if (fields[i])
				count++;
		byte buffer[] = new byte[1 + 4 * count];
		int offset = 1;
		thisObject.writeByte(CRunmoogame.MOOGAME_OBJECT, 0, buffer);
		for (int i = 0; i < fields.length; i++)
		{
			if (fields[i])
			{
				thisObject.writeInteger(values[i], offset, buffer);
				offset += 4;
			}
		}
		thisObject.sendData(buffer, CRunmoogame.MOOGAME_OBJECT, subchannel, thisObject.nSendMethod, thisObject.nSendRecepient);
	}

	/**
	 * Reads the last object message in the same order, under this object's own properties.
	 */
	private void a_SetObject(CObject obj)
	{
		byte packet[] = thisObject.vpObjPacket;
		if (packet == null)
			return;
		boolean fields[] = objectFields();
		// values starts as obj's current fields, so a field that is off is written back unchanged
		// and only the fields that are on come from the packet.
		int values[] = objectValues(obj);
		// Reading starts at offset 0 of vpObjPacket and steps 4 bytes for each field that is on,
		// so sender and receiver need the same fields on for the offsets to line up.
		int offset = 0;
		for (int i = 0; i < fields.length; i++)
		{
			if (fields[i])
			{
				values[i] = thisObject.readInteger(offset, packet);
				offset += 4;
			}
		}
		obj.hoX = values[0];
		obj.hoY = values[1];
		obj.roc.rcDir = values[2];
		obj.roc.rcSpeed = values[3];
		obj.rov.rvValues[0] = values[4];
		obj.rov.rvValues[1] = values[5];
		obj.rov.rvValues[2] = values[6];
		obj.rov.rvValueFlags = values[7];
		obj.roc.rcChanged = true;
	}

	// X, Y, direction, speed, alterable values A, B, C and the alterable flags
	private boolean[] objectFields()
	{
		return new boolean[] { thisObject.bObjX, thisObject.bObjY, thisObject.bObjDir, thisObject.bObjSpd, thisObject.bObjA,
			thisObject.bObjB, thisObject.bObjC, thisObject.bObjFlags };
	}

	private int[] objectValues(CObject obj)
	{
		return new int[] { obj.hoX, obj.hoY, obj.roc.rcDir, obj.roc.rcSpeed, obj.rov.rvValues[0], obj.rov.rvValues[1],
			obj.rov.rvValues[2], obj.rov.rvValueFlags };
	}

	/**
	 * Command byte, then file, group and item each behind a short length, then the value for a
	 * saved value, or the text behind a short length for a saved string.
	 */
	private void a_INIRequest(int command, int value, String text)
	{
		String names[] = { thisObject.szINIFilename, thisObject.szINIGroup, thisObject.szINIItem };
		// 7 is the command byte plus three 2-byte lengths. Example: file scores.ini (10), group
		// game (4) and item best (4) give 25, and a saved value adds 4 for 29 bytes.
		int size = 7 + names[0].length() + names[1].length() + names[2].length();
		if (command == CRunmoogame.MOOGAME_INISAVEVALUE)
			size += 4;
		else if (command == CRunmoogame.MOOGAME_INISAVESTRING)
			size += 2 + text.length();
		byte buffer[] = new byte[size];
		// Each name moves offset on by 2 plus its length: with the names above, 1 becomes 13, then
		// 19, then 25, where the value or the string length goes.
		int offset = 1;
		thisObject.writeByte(command, 0, buffer);
		for (int i = 0; i < names.length; i++)
		{
			thisObject.writeShort(names[i].length(), offset, buffer);
			thisObject.writeString(names[i], offset + 2, buffer);
			offset += 2 + names[i].length();
		}
		if (command == CRunmoogame.MOOGAME_INISAVEVALUE)
			thisObject.writeInteger(value, offset, buffer);
		else if (command == CRunmoogame.MOOGAME_INISAVESTRING)
		{
			thisObject.writeShort(text.length(), offset, buffer);
			thisObject.writeString(text, offset + 2, buffer);
		}
		// Always subchannel 0 and the server as recipient, whatever nSendRecepient holds.
		thisObject.sendData(buffer, command, 0, thisObject.nSendMethod, CRunmoogame.MOORECEPIENT_SERVER);
	}

	/**
	 * Appends a dead-reckoning player, set from the properties, to the given list and returns its
	 * head.
	 */
	private moogameCDRPlayer a_DRAdd(CObject obj, int userId, int track, moogameCDRPlayer list)
	{
		// Without a selected channel, nothing is added and error 6 is raised.
		if (badChannel())
			return list;
		// The player starts from a packet that updatePacketFromObject fills from obj, so its first
		// state matches where obj is now.
		moogameCDRPlayer player = new moogameCDRPlayer(userId, obj, thisObject.updatePacketFromObject(new moogameDRPACKET(), obj),
			track, thisObject.nDRMethod);
		// The int properties are narrowed to short here, so values outside the short range wrap.
		player.setThreshold((short) thisObject.nThreshold);
		player.setFrameDelay(thisObject.nFrameDelay);
		player.setProjection((short) thisObject.nProjection);
		player.setSmoothFactor((short) thisObject.nSmooth);
		player.setDirTracking(thisObject.nDirTracking);
		// Any routing value other than DRROUTE_SERVER routes to the client.
		if (thisObject.nPacketRouting == moogameCDRPlayer.DRROUTE_SERVER)
			player.routeToServer();
		else
			player.routeToClient();
		// 0 keeps the delivery the player was built with; any other value switches it to send.
		if (thisObject.nDRUseTCP != 0)
			player.deliverBySend();
		return player.addToList(list);
	}

	/**
	 * Pauses or resumes every dead-reckoning player, local and remote, that moves this object.
	 */
	private void a_DRPause(CObject obj, boolean pause)
	{
		moogameCDRPlayer lists[] = { thisObject.oDRMe, thisObject.oDRYou };
		for (int i = 0; i < lists.length; i++)
		{
			// Both lists are walked in full and matched by reference, so several players that move
			// one object are all paused or resumed.
			for (moogameCDRPlayer player = lists[i]; player != null; player = player.getNextDRPlayer())
			{
				if (player.getSourceObject() == obj)
				{
					if (pause)
						player.pause();
					else
						player.resume();
				}
			}
		}
	}
}

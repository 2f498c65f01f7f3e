package moo.player;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Reads server packets from the socket and dispatches them by their first (header) byte; it also
 * builds and sends client packets. All multi-byte fields are little-endian.
 */
public class moogameMooPlayerThread extends Thread {
	private Socket mooSocket;
	private DataOutputStream out;
	private DataInputStream in;
	private moogameMooPlayer player;
	private int timeout = 5000;

	public moogameMooPlayerThread(Socket nextClient, moogameMooPlayer thePlayer) throws Exception {
		super("MooListenThread");
		mooSocket = nextClient;
		player = thePlayer;
		out = new DataOutputStream(mooSocket.getOutputStream());
		in = new DataInputStream(mooSocket.getInputStream());
	}
	
  public moogameMooPlayer getPlayer() {
    return player;
  }

	public void run() {
		// Polls in 100 ms steps while player is null. An interrupt does not end this wait.
		while (player == null) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// ignore this exception
			}
		}
		while (!mooSocket.isClosed()) {
			try {
				player.getStats().runHandle();

				// available() counts bytes that can be read without blocking, so the loop only
				// dispatches data already buffered and never waits on a partial read.
				int nextSize = in.available();
				while (nextSize > 0) {
					int nextByte = readByte();
					// Records the buffered byte count taken before the header was read. That count
					// can cover more than one packet.
					player.readPacket(nextSize);
					// Resets the idle timer on any incoming data, so checkConnection only sends a
					// keep-alive after a silent stretch.
					player.getStats().setSinceLastData();

					// Each handler must consume exactly its packet's fields, or the next header
					// byte is read from the middle of a packet.
					switch (nextByte) {
					case 1: //MEVT_MSG
						handleMessage();
						break;
					case 5: // MEVT_USER_OFF
						handleUserLeftChannel();
						break;
					case 6: // MEVT_USER_JOIN
						handleUserJoinChannel();
						break;
					case 7: // MEVT_BRUTKA_ON
						handleUserOnChannel();
						break;
					case 8: // MEVT_BRUTKA_JOIN
						handlePlayerJoinedChannel();
						break;
					case 10: // MEVT_SERVERMSG_WWW
						handleMessageOfTheDay();
						break;
					case 11: // MEVT_CHANGENAME
						handleNameChange();
						break;
					case 12: // MEVT_REQCLIENTNAME
						handlePlayerNameRequest();
						break;
					default:
						handleUnknownData(nextByte);
						break;
					}
					nextSize = in.available();
				}
				checkConnection();
				// Nothing in this loop blocks while no data is buffered, so yield lets other
				// threads run between polls.
				Thread.yield();
			} catch (IOException e) {
				// the stream failed while the socket is open: the connection is lost
				if (!mooSocket.isClosed())
					player.DisconnectPlayer();
			}
		}
	}

	/**
	 * Returns -1 at end of stream or on an IOException; -1 then reaches the default branch as an
	 * unknown header.
	 */
	private int readByte() {
		int out;

		out = -1;

		try {
			out = in.read();
		} catch (IOException e) {
			// ignore error
		}

		return out;
	}

	private int readShort() {
		int out;

		out = -1;

		try {
			// Little-endian word: bytes 0x34, 0x12 give 0x34 + 0x12*256 = 4660.
			out = in.read() + (in.read() * 256);
		} catch (IOException e) {
			// ignore error
		}

		return out;
	}

	/**
	 * Little-endian dword accumulated in a long. Bytes 1,0,0,0 give 1; bytes FF,FF,FF,FF give
	 * 4294967295, which the int cast turns into -1. Returns -1 if a read throws.
	 */
	private int readInteger() {
		int x;
		int[] chars;
		long out;

		out = -1;

		try {
			chars = new int[4];
			chars[0] = in.read();
			chars[1] = in.read();
			chars[2] = in.read();
			chars[3] = in.read();

			out = 0;
			for (x = 0; x < 4; x++) {
				out += (chars[x] * Math.pow(256, x));
			}
		} catch (IOException e) {
			// ignore error
		}

		return (int) out;
	}

	/**
	 * Maps each byte to one char, which is a Latin-1 decode. It stops early at end of stream, so
	 * the result can be shorter than size; size 0 or less gives "".
	 */
	private String readString(int size) {
		int x;
		int c;
		StringBuilder out;

		out = new StringBuilder();

		try {
			for (x = 0; x < size; x++) {
				c = in.read();
				if (c == -1) {
					break;
				}
				out.append((char) c);
			}
		} catch (IOException e) {
			// ignore error
		}

		return out.toString();
	}

	/**
	 * pos is a local copy, so callers pass the absolute offset of every field.
	 */
	private void writeByte(int c, int pos, byte[] buffer) {
		buffer[pos++] = (byte) c;
	}

	/**
	 * Writes only the low 16 bits, low byte first: 258 becomes 02 01.
	 */
	private void writeShort(int c, int pos, byte[] buffer) {
		buffer[pos++] = (byte) ((c & 0xFF) >> 0);
		buffer[pos++] = (byte) ((c & 0xFF00) >> 8);
	}

	/**
	 * 258 becomes 02 01 00 00. The byte cast keeps the low 8 bits, so the sign-extending >> on the
	 * top mask still yields the right byte.
	 */
	private void writeInteger(int c, int pos, byte[] buffer) {
		buffer[pos++] = (byte) ((c & 0xFF) >> 0);
		buffer[pos++] = (byte) ((c & 0xFF00) >> 8);
		buffer[pos++] = (byte) ((c & 0xFF0000) >> 16);
		buffer[pos++] = (byte) ((c & 0xFF000000) >> 24);
	}

	private void writeString(String s, int pos, byte[] buffer) {
		// ISO-8859-1 gives one byte per char below 256, which is what lets callers size buffers
		// with String.length().
		byte[] charArray = s.getBytes(StandardCharsets.ISO_8859_1);
		int len = charArray.length;
		for (int x = 0; x < len; x++) {
			buffer[pos++] = charArray[x];
		}
	}

	private boolean sendData(byte[] buffer) {
		try {
			out.write(buffer);
			// Counts the bytes as sent before the flush; on an IOException the method returns
			// false instead of throwing.
			player.writePacket(buffer.length);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// PROTOCOL HANDLERS

	private boolean sendPlayerName() {
		String name;
		byte[] buffer;

		// HEADER:(Byte)
		// LENGTH:(Word)
		// CLIENTNAMESIZE:(DWord)
		// CLIENTNAME:(string)
		// - Sent by CLIENT and SERVER
		// - LENGTH must be kept consistent

		name = player.GetName();
		// 1 header + 2 word + 4 length + name; "abc" gives a 10-byte packet. The word field is
		// always the constant 3.
		buffer = new byte[7 + name.length()];

		// HEADER
		writeByte(12, 0, buffer);
		writeShort(3, 1, buffer);

		// LENGTH
		writeInteger(name.length(), 3, buffer);

		// CLIENTNAME
		writeString(name, 7, buffer);

		return sendData(buffer);
	}

	protected boolean SendSignOnRequest(String channelName) {
		int size;
		byte[] buffer;

		// HEADER:(Byte)
		// LENGTH:(DWord)
		// CHANNELNAME:(string)
		// - Sent by CLIENT only
		// - It is len of channel name in STRING

		size = channelName.length();
		// 1 header + 4 length + name bytes.
		buffer = new byte[5 + size];

		// HEADER
		writeByte(4, 0, buffer);

		// LENGTH
		writeInteger(size, 1, buffer);

		// CHANNELNAME
		writeString(channelName, 5, buffer);

		return sendData(buffer);
	}

	protected boolean SendNameChangeRequest(String newName) {
		int size;
		byte[] buffer;

		// HEADER:(Byte)
		// LENGTH:(DWord)
		// NEWNAME:(string)
		// - Sent by CLIENT only
		// - It is len of Name in STRING

		size = newName.length();
		// 1 header + 4 length + name bytes.
		buffer = new byte[5 + size];

		// HEADER
		writeByte(11, 0, buffer);

		// LENGTH
		writeInteger(size, 1, buffer);

		// NEWNAME
		writeString(newName, 5, buffer);

		return sendData(buffer);
	}

	protected boolean SendTextFromUser(int channelID, String text, int subchannel) {
		byte[] buffer;

		// HEADER:(Byte)
		// SUBCHANNEL:(Word)
		// TARGET:(DWord)
		// LENGTH:(DWord)
		// TEXT:(string)
		// - Sent by CLIENT and SERVER
		// - USERS normal mailing, channelID is 0 (!)
		// - CHANNELS announcement, channelID is not 0 (!)

		buffer = new byte[11 + text.length()];

		// HEADER
		writeByte(1, 0, buffer);

		// SUBCHANNEL
		writeShort(subchannel, 1, buffer);

		// TARGET
		writeInteger(channelID, 3, buffer);

		// LENGTH
		writeInteger(text.length(), 7, buffer);

		// TEXT
		writeString(text, 11, buffer);

		return sendData(buffer);
	}

	protected boolean SendTextFromUser(int channelID, String text, int subchannel, int targetUserId) {
		byte[] buffer;

		// HEADER:(Byte)
		// SUBCHANNEL:(Word)
		// TARGET:(DWord)
		// TARGETEXT:(DWord)
		// LENGTH:(DWord)
		// TEXT:(string)
		// - Sent by CLIENT and SERVER
		// - USERS normal mailing, channelID is 0 (!)
		// - CHANNELS announcement, channelID is not 0 (!)
		buffer = new byte[15 + text.length()];

		// HEADER
		writeByte(3, 0, buffer);

		// SUBCHANNEL
		writeShort(subchannel, 1, buffer);

		// TARGET
		writeInteger(channelID, 3, buffer);

		// TARGETEXT
		writeInteger(targetUserId, 7, buffer);

		// LENGTH
		writeInteger(text.length(), 11, buffer);

		// TEXT
		writeString(text, 15, buffer);

		return sendData(buffer);
	}

	protected boolean SendTextToServer(String text, int subchannel) {
		byte[] buffer;

		// HEADER:(Byte)
		// SUBCHANNEL:(Word)
		// LENGTH:(DWord)
		// TEXT:(string)
		// - Sent by CLIENT only
		// - CHANNEL mailing
		// - SERVER redirects this message to destination CHANNEL
		buffer = new byte[7 + text.length()];

		// HEADER
		writeByte(2, 0, buffer);

		// SUBCHANNEL
		writeShort(subchannel, 1, buffer);

		// LENGTH
		writeInteger(text.length(), 3, buffer);

		// TEXT
		writeString(text, 7, buffer);

		return sendData(buffer);
	}

	protected boolean SignUserOff(int UserId) {
		byte[] buffer;

		// HEADER:(Byte)
		// USERID:(DWord)
		buffer = new byte[1 + 4];

		// HEADER
		writeByte(5, 0, buffer);

		// USERID
		writeInteger(UserId, 1, buffer);

		return sendData(buffer);
	}

	private void handleMessageOfTheDay() {
		int size;

		size = readInteger();
		player.SetMOTD(readString(size));
	}

	private void handlePlayerNameRequest() {
		int version;
		int Id;

		// Both fields are read before the check so the stream stays aligned even when the logon is
		// refused.
		version = readShort();
		Id = readInteger();
		//if id = 0, then we can't log on to this server
		if (Id != 0) {
			// The Id is stored before the name is sent, and the connected flag is set before
			// OnConnected, so the callback sees a completed logon.
			player.setVersion((short) version);
			player.SetId(Id);
			sendPlayerName();
			player.SetConnected(true);
			player.OnConnected(player);
		}
	}

	private void handleNameChange() {
		int userID;
		String newName;

		userID = readInteger();
		newName = readString(readInteger());

		// The same user can be in several channels; OnNameChanged fires once for each channel
		// where the id is found.
		for (int i = 0; i < player.GetChannelCount(); i++) {
			moogameMooChannel ch = player.GetChannel(i);

			for (int t = 0; t < ch.GetUserCount(); t++) {
				moogameMooUser u = ch.GetUser(t);

				if (u.GetId() == userID) {
					String oldName = u.GetName();
					u.SetName(newName);
					player.OnNameChanged(ch, u, oldName);
				}
			}
		}
	}

	private void handleMessage() {
		int attribute;
		int channelID;
		int fromID;
		String text;

		attribute = readShort();
		channelID = readInteger();
		fromID = readInteger();
		// All fields are read before any lookup, so an unknown channel or sender drops only this
		// message.
		text = readString(readInteger());

		if (fromID == 0) {
			// SERVER Message...
			player.OnMsgFromServer(player, text, attribute);
		} else {
			int ChIndex = player.FindChannel(channelID);
			if (ChIndex != -1) {
				// message from a channel user...
				moogameMooChannel Channel = player.GetChannel(ChIndex);

				moogameMooUser User = Channel.FindUser(fromID);
				if (User != null) {
					player.OnMessage(player, User, text, attribute);
				}
			}
		}

	}

	private void handleUserLeftChannel() {
		int userID;
		int ChannelID;
		int MasterID;

		// HEADER:(Byte)
		// USERID:(DWord)
		// CURCHANNEL:(DWord)
		// MASTERID:(DWord)
		// - Sent by SERVER only
		// - User 'USERID' have left CHANNEL 'CURCHANNEL'
		// - New channel master has 'MASTERID' CLIENTDATA

		// USERID
		userID = readInteger();

		// CHANNELID
		ChannelID = readInteger();

		// MASTERID
		MasterID = readInteger();

		int ChIndex = player.FindChannel(ChannelID);
		if (ChIndex != -1) {
			moogameMooChannel Channel = player.GetChannel(ChIndex);

			//check to see if we need to promote a user to master of this channel
			moogameMooUser master = Channel.FindUser(MasterID);
			if (master != null) {
				Channel.setMasterUser(master);
			}

			moogameMooUser User = Channel.FindUser(userID);
			if (User != null) {
				// When the leaving id is this player's own, the whole channel is dropped instead
				// of a single user.
				if (userID != player.GetId()) {
					Channel.RemoveUser(User);
					player.OnUserLeft(Channel, User);
					// Invalidated only after OnUserLeft, so the callback can still send text to
					// the user.
					User.SetValid(false);
				} else {
					Channel.UserSignedOff();
					player.RemoveChannel(Channel);
				}
			}
		}
	}

	private void handleUserJoinChannel() {
		int userID;
    int ChannelID;
    int MasterID;
		String userName;
  	String userIP;

		// HEADER:(Byte)
		// USERID:(DWord)
		// CURCHANNEL:(DWord)
		// MASTERID:(DWord)
		// LENGTH:(DWord)
		// CLIENTNAME:(string)
		// CLIENTNAMESIZE:(DWord)
		// CLIENTIP:(string)
		// - Sent by SERVER only
		// - User 'USERID' have joined CHANNEL 'CURCHANNEL'
		// - Name and IP of new CLIENT are given
		// - New channel master has 'MASTERID' CLIENTDATA

		// USERID
		userID = readInteger();

    // CHANNELID
    ChannelID = readInteger();

    // MASTERID
    MasterID = readInteger();

    // CLIENTNAME
    userName = readString(readInteger());

    // CLIENTIP
    userIP = readString(readInteger());

		// Every field was read above, so an unknown channel skips the update without
		// desynchronising the stream.
		int ChannelIndex = player.FindChannel(ChannelID);
		if (ChannelIndex != -1) {
			moogameMooChannel ch = player.GetChannel(ChannelIndex);

			for (int i = 0; i < ch.GetUserCount(); i++) {
				moogameMooUser u = ch.GetUser(i);
				if (u.GetId() == MasterID) {
					ch.setMasterUser(u);
				}
			}

			// The master scan above runs before this add, so a newcomer who is the master is not
			// marked here.
			moogameMooUser User = new moogameMooUser(userName, userIP, userID, ch);
			ch.AddUser(User);

			player.OnUserJoin(ch, User);
		}
	}

	private void handleUserOnChannel() {
		int userID;
    int ChannelID;
    int MasterID;
		String userName;
  	String userIP;

		// HEADER:(Byte)
		// USERID:(DWord)
		// CURCHANNEL:(DWord)
		// MASTERID:(DWord)
		// LENGTH:(DWord)
		// CLIENTNAME:(string)
		// CLIENTNAMESIZE:(DWord)
		// CLIENTIP:(string)
		// - Sent by SERVER only
		// - User 'USERID' is on CHANNEL 'CURCHANNEL'
		// - Name and IP of new CLIENT are given
		// - New channel master has 'MASTERID' CLIENTDATA

		// USERID
		userID = readInteger();

    // CHANNELID
    ChannelID = readInteger();

    // MASTERID
    MasterID = readInteger();

    // CLIENTNAME
    userName = readString(readInteger());

    // CLIENTIP
    userIP = readString(readInteger());

		int ChannelIndex = player.FindChannel(ChannelID);
		if (ChannelIndex != -1) {
			moogameMooChannel ch = player.GetChannel(ChannelIndex);

			for (int i = 0; i < ch.GetUserCount(); i++) {
				moogameMooUser u = ch.GetUser(i);
				if (u.GetId() == MasterID) {
					ch.setMasterUser(u);
				}
			}

			moogameMooUser User = new moogameMooUser(userName, userIP, userID, ch);
			ch.AddUser(User);
			// Unlike a join, the listed user can itself be the master.
			if (userID == MasterID) {
				ch.setMasterUser(User);
			}

			player.OnUserIsOn(ch, User);
		}
	}

	private void handlePlayerJoinedChannel() {
		int userID;
    int ChannelID;
    int MasterID;
		String userName;
  	String userIP;
  	String channelName;

		// HEADER:(Byte)
		// USERID:(DWord)
		// CURCHANNEL:(DWord)
		// MASTERID:(DWord)
		// LENGTH:(DWord)
		// CLIENTNAME:(string)
		// CLIENTNAMESIZE:(DWord)
		// CLIENTIP:(string)
		// CHANNELNAMESIZE:(DWord)
		// CHANNELNAME:(string)
		// - Sent by SERVER only
		// - User 'USERID' have joined CHANNEL 'CURCHANNEL'
		// - Name and IP of new CLIENT are given
		// - New channel master has 'MASTERID' CLIENTDATA

		// USERID
		userID = readInteger();

    // CHANNELID
    ChannelID = readInteger();

    // MASTERID
    MasterID = readInteger();

    // CLIENTNAME
    userName = readString(readInteger());

    // CLIENTIP
    userIP = readString(readInteger());

		// CHANNELNAME
		channelName = readString(readInteger());

		for (int i = 0; i < player.GetChannelCount(); i++) {
			moogameMooChannel ch = player.GetChannel(i);
			// Matched by name because the server assigns the channel id only in this packet.
			if (channelName.equals(ch.GetName())) {
				ch.SetId(ChannelID);

				moogameMooUser User = new moogameMooUser(userName, userIP, userID, ch);
				ch.AddUser(User);

				moogameMooUser u = ch.FindUser(MasterID);
				if (u != null) {
					ch.setMasterUser(u);
				}

				player.OnSignedOn(player, ch);

				// Ends the loop after the first matching channel.
				i = player.GetChannelCount();
			}
		}
                
	}

	private void handleUnknownData(int nextByte) {
		System.out.println("Unknown header: " + nextByte);
		try {
      // Discards every buffered byte to resynchronise, including any complete packets queued
      // behind the unknown one.
      while (in.available() > 0) {
        int i = readByte();
        System.out.println("Unknown Data: " + i + "(" + ((char) i) + ")");
      }
		} catch (IOException e) {
			//connection broken - ignore
		}
	}

	private void checkConnection() {
		//check idleTimer and send blank message if we are idle for too long...
		if (player.getStats().getSinceLastData() > timeout) {
			// Keep-alive text packet with fixed marker values; a failed send disconnects the
			// player.
			if (!SendTextFromUser(Integer.MAX_VALUE, " ", 1000, Integer.MIN_VALUE /*ignore response*/)) {
				player.DisconnectPlayer();
			}
			// The timer is reset whether or not the send worked, so keep-alives go out at most
			// once per timeout.
			player.getStats().setSinceLastData();
		}
	}
}

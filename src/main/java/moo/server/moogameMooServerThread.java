package moo.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

// this class handles the top level user interface of the
// moo server, mostly incoming data

public class moogameMooServerThread extends Thread {
	/**
	 * Each thread serves exactly one client socket; it stays unregistered until the client's name
	 * setup packet (header 12) is accepted by the server.
	 */
	private moogameMooServer server; // back link to parent server
	private Socket mooSocket; // the socket to this client
	private DataOutputStream out; // for sending somthing to client
	private DataInputStream in; // getting things from client
	private moogameMooConnection thisConnection; // us
	private boolean isConnected; // have we been added to the list ?
	private long sinceLastData = Calendar.getInstance().getTimeInMillis(); 						// last data
	/**
	 * Shared by every thread. It hands out both user IDs (sendUserID) and session IDs (new
	 * sessions), so a number is used for one or the other. It starts at 1, which leaves 0 free to
	 * mean "no master" or "from the server".
	 */
	private static AtomicInteger ID = new AtomicInteger(); // server-wide connection ID counter
	private int thisID; // which client is this?
	private int timeout = 2000;
	/**
	 * 1048576 characters; a longer declared length disconnects the client instead of reading it.
	 */
	private static final int MAX_STRING_LENGTH = 1048576; // longest string a client may send

	// returns true if we manage to tell the client okay
	protected boolean SendChannelJoinDetails(moogameMooSession theSession) {
		moogameMooConnection theConnection = theSession.GetMasterConnection();
		int masterID = 0; // 0 indicates that there is currently no owner
		int sessionID;
		int userID;
		if (theConnection != null) {
			masterID = theConnection.GetId();
		}
		sessionID = theSession.GetId();
		userID = thisConnection.GetId();
		byte[] venueJoin = new byte[9 + 16 + thisConnection.GetName().length()
				+ thisConnection.GetClientIP().length()
				+ theSession.GetName().length()]; // channel join data packet
		// Layout: header 8, user ID at 1, session ID at 5, master ID at 9, then three
		// length-prefixed strings (name, IP, session name) packed back to back.
		writeByte(8, 0, venueJoin);
		writeInteger(userID, 1, venueJoin);
		writeInteger(sessionID, 5, venueJoin);
		writeInteger(masterID, 9, venueJoin);
		writeInteger(thisConnection.GetName().length(), 13, venueJoin);
		writeString(thisConnection.GetName(), 17, venueJoin);
		writeInteger(thisConnection.GetClientIP().length(), 17
				+ thisConnection.GetName().length(), venueJoin);
		writeString(thisConnection.GetClientIP(), 21
				+ thisConnection.GetName().length(), venueJoin);
		writeInteger(theSession.GetName().length(), 21
				+ thisConnection.GetName().length()
				+ thisConnection.GetClientIP().length(), venueJoin);
		writeString(theSession.GetName(), 25 + thisConnection.GetName().length()
				+ thisConnection.GetClientIP().length(), venueJoin);
		return sendData(venueJoin);
	}

	// this should be called when this connection is added to a session
	// its job is to tell the client that the new user exists
	// returns true if we successfully added a new user to this client's
	// user list
	protected boolean SendOnUserOn(moogameMooConnection theConnection,
			moogameMooSession theSession) {
		String name = theConnection.GetName();
		String ip = theConnection.GetClientIP();
		int masterID = 0;

		if (theSession.GetMasterConnection() != null) {
			masterID = theSession.GetMasterConnection().GetId();
		}
		int sessionID = theSession.GetId();
		int userID = theConnection.GetId();
		int nameLen = name.length();
		int ipLen = ip.length();
		// 21 = 1 header byte + 4 IDs/lengths of 4 bytes (user, session, master, name length) + the
		// IP length of 4 bytes.
		byte[] userOn = new byte[21 + nameLen + ipLen];
		writeByte(7, 0, userOn);
		writeInteger(userID, 1, userOn);
		writeInteger(sessionID, 5, userOn);
		writeInteger(masterID, 9, userOn);
		writeInteger(nameLen, 13, userOn);
		writeString(name, 17, userOn);
		writeInteger(ipLen, 17 + nameLen, userOn);
		writeString(ip, 21 + nameLen, userOn);
		return sendData(userOn);
	}

	// this should be called when another user joins a session
	// we tell this client to add theConnection to theSession's
	// user list
	// returns true if we successfully added a new user to this client's
	// user list
	protected boolean SendOnUserJoin(moogameMooConnection theConnection,
			moogameMooSession theSession) {
		moogameMooConnection masterCon = theSession.GetMasterConnection();
		int sessionMaster = 0;
		if (masterCon != null) {
			sessionMaster = masterCon.GetId();
		}
		// Same layout as the user-on packet (header 7); only the header byte 6 differs.
		byte[] userJoin = new byte[9 + 12 + theConnection.GetName().length()
				+ theConnection.GetClientIP().length()]; // on join data packet
		writeByte(6, 0, userJoin);
		writeInteger(theConnection.GetId(), 1, userJoin);
		writeInteger(theSession.GetId(), 5, userJoin);
		writeInteger(sessionMaster, 9, userJoin);
		writeInteger(theConnection.GetName().length(), 13, userJoin);
		writeString(theConnection.GetName(), 17, userJoin);
		writeInteger(theConnection.GetClientIP().length(), 17
				+ theConnection.GetName().length(), userJoin);
		writeString(theConnection.GetClientIP(), 21
				+ theConnection.GetName().length(), userJoin);
		return sendData(userJoin);
	}

	// this should be called when another user leaves a session
	// we tell this client to remove theConnection from theSession's
	// user list
	// returns true if we actually managed to send the data
	protected boolean SendOnUserLeft(moogameMooConnection theConnection,
			moogameMooSession theSession) {
		int userID = theConnection.GetId();
		moogameMooConnection masterCon = theSession.GetMasterConnection();
		int sessionMaster = 0;
		if (masterCon != null) {
			sessionMaster = masterCon.GetId();
		}
		int sessionID = theSession.GetId();
		// 1 header byte + three 4-byte IDs; no strings are needed to remove a user.
		byte[] leftData = new byte[9 + 4]; // on left data packet
		writeByte(5, 0, leftData);
		writeInteger(userID, 1, leftData);
		writeInteger(sessionID, 5, leftData);
		writeInteger(sessionMaster, 9, leftData);
		return sendData(leftData);
	}

	// this sends a generic message from some client somewhere
	// if messageFrom equals 0, then the server generated the message
	// (thisID).
	// returns true if we managed to send it okay.
	protected boolean SendTextFromUser(int messageFrom, int messageDest,
			String theMessage, int theChannel) {
		int messageLen = theMessage.length();
		// 15 = 1 header byte + 2-byte channel + destination, sender and length of 4 bytes each.
		byte[] userMessage = new byte[11 + 4 + messageLen]; // message data
															// packet
		writeByte(1, 0, userMessage);
		writeShort(theChannel, 1, userMessage);
		writeInteger(messageDest, 3, userMessage);
		writeInteger(messageFrom, 7, userMessage);
		writeInteger(messageLen, 11, userMessage);
		writeString(theMessage, 15, userMessage);
		// This path bypasses sendData, so server-generated text is not counted in the connection's
		// written bytes and does not refresh its last-data time.
		if (messageFrom == 0) { // we've hijacked this to be used for sending
								// raw text as well
			try {
				out.write(userMessage); // we try to send the data
				out.flush();
			} catch (IOException e) { // we had a problem getting the data to
										// the client
				return false;
			}
			return true;
		} else {
			return sendData(userMessage);
		}
	}

	// sends data to the client to say that a client has changed name
	// will cause the client to update everything
	// returns true if we successfully sent the message
	protected boolean SendNameChange(moogameMooConnection theConnection) {
		String theName = theConnection.GetName();
		int userID = theConnection.GetId();
		int nameLen = theName.length();
		byte[] nameChange = new byte[9 + nameLen]; // rename packet
		writeByte(11, 0, nameChange);
		writeInteger(userID, 1, nameChange);
		writeInteger(nameLen, 5, nameChange);
		writeString(theName, 9, nameChange);
		return sendData(nameChange);
	}

	// will send text to a client with a given type
	// returns true if we managed to send the text okay
	protected boolean SendTextFromServer(String theMessage, int messageType) {
		return SendTextFromUser(0, 0, theMessage, messageType);
	}

	/**
	 * The MOTD and the user ID are sent here, before run() starts. thisID stays 0 until sendUserID
	 * assigns it.
	 */
	public moogameMooServerThread(Socket theMooSocket, moogameMooServer theServer)
			throws Exception {
		super("MooServerThread");
		thisConnection = null;
		isConnected = false;
		thisID = 0;
		mooSocket = theMooSocket;
		server = theServer;
		out = new DataOutputStream(mooSocket.getOutputStream());
		in = new DataInputStream(mooSocket.getInputStream());
		// send the MOTD to the client
		sendMOTD();
		// tell the client what their client id is
		sendUserID();
	}

	/**
	 * The inner loop drains every packet currently buffered. When nothing is available it falls
	 * through to the timeout check, and the outer loop runs until the socket is closed.
	 */
	public void run() {
		int theHeader;
		int theBytes;
		while (!mooSocket.isClosed()) {
			try {
				while (true) {
					server.getStats().runHandle();
					if (thisConnection != null) {
						thisConnection.getStats().runHandle();
					}
					// This is the count of buffered bytes, not one packet's size. A packet split
					// across network reads still parses, because read() blocks until its remaining
					// bytes arrive.
					theBytes = in.available();
					if (theBytes <= 0) {
						break;
					}
					// now we've got a byte for reading...
					readPacketIntoConnection(theBytes);
					theHeader = readByte();
					if (thisConnection != null) {
						thisConnection.getStats().setSinceLastData();
					}
					switch (theHeader) {
					case 0:
						break; // client keepalive to prevent disconnect
					case 1:
						handleChannelMessage();
						break;
					case 2:
						handleServerMessage();
						break;
					case 3:
						handleUserMessage();
						break;
					case 4:
						handlePlayerJoinChannelRequest();
						break;
					case 5:
						handleUserLeftChannel();
						break;
					case 12:
						handlePlayerNameSetup();
						break;
					case 11:
						handleNameChange();
						break;
					default:
						handleUnknownData(theHeader);
					}
				}
			} catch (IOException e) { // the stream failed: the client is gone
				handleDisconnect();
			}
			Thread.yield(); // let's be nice eh?
			checkConnection();
		}
	}

	// following the logic of the mooconnection.readByte,etc code
	// when we read a negative value, assume eof and disconnect
	private int read() throws IOException {
		// read-down functions for the client/server handler to use
		int theByte;
		theByte = in.read();
		// End of stream: the disconnect is started here, and the exception then unwinds whichever
		// handler is mid-packet.
		if (theByte == -1) {
			handleDisconnect();
			throw new IOException();
		} else {
			return theByte;
		}
	}

	// generic comms utilities.
	// note - in.reads will never return values larger than 255 so we shouldn't
	// test for negative values or anything like that
	private int readByte() throws IOException {
		return read();
	}

	private int readShort() throws IOException {
		int hi = 0;
		int lo = 0;
		lo = read();
		hi = read();
		// Little-endian: bytes 0x34, 0x12 give 0x1234 = 4660.
		return lo + (hi * 256); // RANGE FROM 0-65535
	}

	private int readInteger() throws IOException {
		int count = 0;
		int value = 0;
		int shift = 0;
		for (count = 0; count < 4; count++) {
			shift = read();
			// Little-endian: bytes 1, 0, 0, 0 give 1.
			value += (shift * Math.pow(256, count));
		}
		return value;
	}

	private String readString(int length) throws IOException {
		StringBuilder theString = new StringBuilder();
		int count = 0;
		// A negative length is not rejected; the loop below just returns an empty string.
		if (length > MAX_STRING_LENGTH) { // no client sends this: treat it as a broken stream
			handleDisconnect();
			throw new IOException();
		}
		for (count = 0; count < length; count++) {
			// Each byte becomes the char with the same code (0-255), which mirrors the ISO-8859-1
			// encoding in writeString.
			theString.append((char) (read()));
		}
		return theString.toString();
	}

	// write the various variable types to buffers (little-endian)
	private void writeByte(int value, int position, byte[] buffer) {
		// Only the low 8 bits are kept. The caller must have sized the buffer, or the write throws
		// ArrayIndexOutOfBoundsException.
		buffer[position++] = (byte) ((value & 0xff) >>> 0);
	}

	private void writeShort(int value, int position, byte[] buffer) {
		buffer[position++] = (byte) ((value & 0xff) >>> 0);
		// Low byte first: 300 is written as 0x2C, 0x01.
		buffer[position++] = (byte) ((value & 0xff00) >>> 8);
	}

	private void writeInteger(int value, int position, byte[] buffer) {
		buffer[position++] = (byte) ((value & 0xff) >>> 0);
		buffer[position++] = (byte) ((value & 0xff00) >>> 8);
		buffer[position++] = (byte) ((value & 0xff0000) >>> 16);
		buffer[position++] = (byte) ((value & 0xff000000) >>> 24);
	}

	private void writeString(String value, int position, byte[] buffer) {
		// Chars outside ISO-8859-1 are encoded as '?', which keeps one byte per char so the
		// precomputed packet sizes still hold.
		byte[] theArray = value.getBytes(StandardCharsets.ISO_8859_1);
		int strlen = theArray.length;
		for (int count = 0; count < strlen; count++) {
			buffer[position++] = theArray[count];
		}
	}

	/*
	 * now some handlers for the various possible data coming in from the client
	 */

	// message sent to a whole channel: relayed to every other user of that session
	private void handleChannelMessage() {
		try {
			// Every handler reads its whole payload before deciding whether to act on it, so an
			// ignored packet still leaves the stream aligned on the next header.
			int theChannel = readShort();
			int destSession = readInteger();
			int theLength = readInteger(); // how many bytes in string
			String theMessage = readString(theLength);
			if (thisConnection != null && isConnected) {
				// Only sessions the sender belongs to are found. The sender itself is skipped when
				// relaying. GetConnection returns null if the list shrinks during the loop.
				moogameMooSession sess = thisConnection.FindSession(destSession);
				for (int i = 0; sess != null && i < sess.GetConnectionCount(); i++) {
					moogameMooConnection con = sess.GetConnection(i);
					if (con != null && con != thisConnection) {
						con.SendUserText(thisID, destSession, theMessage,
								theChannel);
					}
				}
			}
		} catch (IOException e) {
		}
	}

	// message sent between users
	private void handleUserMessage() {
		try {
			int theChannel = readShort();
			int destSession = readInteger();
			int destPlayer = readInteger();
			int theLength = readInteger();
			String theMessage = readString(theLength);
			if (thisConnection != null) {
				thisConnection.getStats().setSinceLastData();
			}
			if (thisConnection != null && isConnected) {
				moogameMooSession sess = thisConnection.FindSession(destSession);
				if (sess != null) {
					// The target must be a member of the named session; otherwise the message is
					// dropped without reply.
					moogameMooConnection con = sess.FindConnection(destPlayer);
					if (con != null) {
						con.SendUserText(thisID, destSession, theMessage,
								theChannel);
					}
				}
			}

		} catch (IOException e) {
		}
	}

	// messages sent to the server - usually commands
	private void handleServerMessage() {
		try {
			int theChannel = readShort();
			int theLength = readInteger();
			String theMessage = readString(theLength);
			if (thisConnection != null) {
				thisConnection.getStats().setSinceLastData();
			}
			if (thisConnection != null && isConnected) {
				server.OnMsgFromClient(thisConnection, theMessage, theChannel);
			}
		} catch (IOException e) {
		}
	}

	// player name setup
	private void handlePlayerNameSetup() {
		try {

			int theVersion = readShort();
			int theLength = readInteger();
			String theName = readString(theLength);
			String clientIP = mooSocket.getInetAddress().getHostAddress();
			if (thisConnection != null) {
				thisConnection.getStats().setSinceLastData();
			}
			// Only the first accepted setup takes effect; later setup packets are read and
			// discarded.
			if (!isConnected) {
				thisConnection = new moogameMooConnection(thisID, theName,
						clientIP, server, this);
				thisConnection.SetVersion(theVersion);
				if (server.AddConnection(thisConnection)) {
					isConnected = true;
					// activate the connection
					server.OnNewConnection(thisConnection);
				} else {
					// A rejected client keeps thisConnection set with isConnected false. Its later
					// disconnect therefore goes through server.DestroyConnection.
					try {
						mooSocket.close();
					} catch (IOException ew) {
						// we didn't need to close this, it was already closed
					}
				}
			}
		} catch (IOException e) {
		}
	}

	// name change
	private void handleNameChange() {
		try {
			int theLength = readInteger();
			String theName = readString(theLength);
			if (thisConnection != null) {
				thisConnection.getStats().setSinceLastData();
			}
			if (thisConnection != null && isConnected) {
				thisConnection.SetName(theName);
			}
		} catch (IOException e) {
		}
	}

	// user opted to leave a given channel/room
	private void handleUserLeftChannel() {
		try {
			int theID = readInteger();
			if (thisConnection != null) {
				thisConnection.getStats().setSinceLastData();
			}
			if (thisConnection != null && isConnected) {
				moogameMooSession sess = thisConnection.FindSession(theID);
				if (sess != null) {
					if (sess.FindConnection(thisID) != null) {
						// Leaving is only done if this user is actually in the session; removal
						// then notifies the remaining members and this client.
						sess.RemoveConnection(thisConnection);
					}
				}
			}
		} catch (IOException e) {
		}
	}

	// user opted to join/create a given channel/room
	private void handlePlayerJoinChannelRequest() {
		try {
			int theLength = readInteger();
			String theName = readString(theLength);
			if (thisConnection != null) {
				thisConnection.getStats().setSinceLastData();
			}
			if (thisConnection != null && isConnected) {
				moogameMooSession sess = server.FindSession(theName);
				if (sess == null) {
					// need to create a new session
					sess = new moogameMooSession(ID.incrementAndGet(), theName, server,
							thisConnection);
					// If the server refuses the session, nothing is sent to the client.
					boolean okay = server.AddSession(sess);
					if (okay) {
						// The join details go out before AddConnection. The client therefore knows
						// the session before it receives user-on packets for the existing members.
						SendChannelJoinDetails(sess);
						sess.AddConnection(thisConnection);
						thisConnection.AddSession(sess);
						// need to activate systemdata
						server.OnSessionCreated(sess, thisConnection);
						server.OnSessionJoined(thisConnection, sess);
					}
				} else {
					SendChannelJoinDetails(sess);
					sess.AddConnection(thisConnection);
					thisConnection.AddSession(sess);
					server.OnSessionJoined(thisConnection, sess);
				}
			}
		} catch (IOException e) {
		}
	}

	// some data we dont recognise
	// read the stream until there is nothing left
	private void handleUnknownData(int theHeader) {
		int throwAway;
		System.out.println("Unknown header: " + theHeader);
		try {
			// Only bytes already buffered are discarded; anything arriving later is parsed as a
			// new header.
			while (in.available() > 0) {
				throwAway = readByte(); // throw away data we don't understand
				System.out.println("Unknown Data: " + throwAway + "("
						+ (char) (throwAway) + ") - ID " + thisID + " "
						+ in.available());
			}
		} catch (IOException e) {
			System.out.println("Caught IOException: " + e.getMessage());
		}
	}

	// we've determined the client has disconnected, so we tell the server
	private void handleDisconnect() {
		// Before name setup there is no registered connection, so only the socket is closed.
		if (thisConnection != null) {
			server.DestroyConnection(thisConnection); // only if they've not
														// been added to the
														// list
														// do we check the
														// socket
		} else {
			try {
				mooSocket.close();
			} catch (IOException e) {
			}
		}
	}

	// this is here so that if we manage to send something, we can log it
	// for the mooconnection
	private void readPacketIntoConnection(int bytes) {
		if (thisConnection != null) {
			thisConnection.readPacket(bytes);
		}
	}

	private void writePacketIntoConnection(int bytes) {
		if (thisConnection != null) {
			thisConnection.writePacket(bytes);
		}
	}

	// send a byte to the client to make sure it knows we are still here
	// as a fail-safe, times out any connection that doesn't succeed in logging
	// in within a certain time limit
	private void checkConnection() {
		if (thisConnection != null) {
			// Logged-in clients have this refreshed on every pass. The 200,000 ms (timeout * 100)
			// cutoff below therefore only applies to clients that have not completed name setup,
			// counted from thread creation.
			sinceLastData = Calendar.getInstance().getTimeInMillis();

		}
		// The MOTD doubles as a keepalive once the connection's stats report more than timeout
		// since the last data. A failed send destroys the connection.
		if (thisConnection != null && thisConnection.getStats().getSinceLastData() > timeout) {
			if (!sendMOTD()) { // send MOTD acts as keepalive
				server.DestroyConnection(thisConnection);
			}
			thisConnection.getStats().setSinceLastData();
		} else if (Calendar.getInstance().getTimeInMillis() - sinceLastData > (timeout * 100)) {
			try {
				mooSocket.close();
			} catch (IOException ew) {
				// we didn't need to close this, it was already closed
			}
		}
	}

	/**
	 * A failed write only returns false; it never disconnects. Callers decide what a failure
	 * means.
	 */
	private boolean sendData(byte[] theData) {
		try {
			out.write(theData); // try to send data
			out.flush();
			// is it okay?
			writePacketIntoConnection(theData.length);
			if (thisConnection != null) {
				thisConnection.getStats().setSinceLastData();
			}
		} catch (IOException e) {
			return false; // connection failure
		}
		return true; // data okay
	}

	private boolean sendMOTD() {
		String theMOTD = server.GetMOTD();
		int motdLength = theMOTD.length();
		byte[] theData = new byte[5 + motdLength]; // motd packet
		writeByte(10, 0, theData);
		writeInteger(motdLength, 1, theData);
		writeString(theMOTD, 5, theData);
		return sendData(theData);
	}

	private boolean sendUserID() throws IOException {
		// 7 bytes: header 12, then the bytes 3 and 0, then the 4-byte ID.
		byte[] theData = new byte[7]; // id setup packet
		thisID = ID.incrementAndGet();
		writeByte(12, 0, theData); // id setup header
		writeByte(3, 1, theData); // special userID id
		writeByte(0, 2, theData);
		writeInteger(thisID, 3, theData); // id
		return sendData(theData);
	}

	protected void CloseSocket() {
		try {
			// Closing also ends run(): the loop condition sees the socket closed, and a blocked
			// read fails with an IOException.
			mooSocket.close();
		} catch (IOException e) { }
	}
}

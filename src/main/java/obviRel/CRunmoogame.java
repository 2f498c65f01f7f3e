/*
 * Connects a game runtime object to a multiplayer networking library held in `moo`, turning
 * library activity into game events and game data into sent messages. `createRunObject` reads the
 * object's settings from a binary file in a fixed order, may host a server, and records the thread
 * that created the object. Event requests from other threads go through `threadSafeEvent` into a
 * locked queue, which `handleRunObject` empties once per frame after it steps two dead-reckoning
 * player lists. `sendData` delivers a buffer to the selected player, to the selected channel or to
 * one user of that channel, and the little-endian helpers pack and unpack buffers whose bytes map
 * one-to-one onto the chars of the strings the library sends. Conditions, actions and expressions
 * are passed to three helper objects.
 */
package obviRel;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import Extensions.CRunExtension;

import Objects.CObject;

import RunLoop.CCreateObjectInfo;

import Services.CBinaryFile;
import Services.CFontInfo;
import Services.CRect;

import Sprites.CMask;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import moo.moogameMoo;
import moo.moogameMooStats;
import moo.player.moogameMooChannel;
import moo.player.moogameMooPlayer;
import moo.player.moogameMooUser;
import moo.server.moogameMooConnection;
import moo.server.moogameMooServer;
import moo.server.moogameMooSession;

public class CRunmoogame extends CRunExtension
{

	// CONSTANTS
	//////////////////////////////////////////////////////////////////////
	public static final int MOORECEPIENT_CHANNEL = -1;
	/**
	 * `sendData` tests only for 0 and -1, so any other recipient value is taken as a user id
	 * within the selected channel.
	 */
	public static final int MOORECEPIENT_SERVER = 0;
	public static final int MOOSENDMETHOD_GUARANTEED = 1;
	public static final int MOOSENDMETHOD_NONGUARANTEED = 2;
	public static final int MOOGAME_STRING = 7;
	public static final int MOOGAME_VALUE = 8;
	public static final int MOOGAME_BINARY = 9;
	public static final int MOOGAME_OBJECT = 10;
	public static final int MOOGAME_INISAVEVALUE = 11;
	public static final int MOOGAME_INISAVESTRING = 12;
	public static final int MOOGAME_INILOADVALUE = 13;
	public static final int MOOGAME_INILOADSTRING = 14;
	public static final int MOOGAME_INIVALUE = 15;
	public static final int MOOGAME_INISTRING = 16;
	public static final int MOOGAME_DEADRECKONING = 17;
	public static final int DEADRECKONING_PACKET = 17;
	public static final int DRMETHOD_POINTTOPOINT = 20;
	public static final int DRMETHOD_LINEARMOTION = 21;
	public static final int DRMETHOD_QUADRATICMOTION = 22;
	public static final int DRMETHOD_CUBICSPLINES = 23;
	public static final int DRTYPE_DEFAULT = 0;
	public static final int DRTYPE_OBJECT = 1;
	/**
	 * `makeINIFilename` cuts names to this many chars before it may add ".imi".
	 */
	public static final int SSINI_MAXFILENAME = 96;

	/**
	 * Fixed count of 19; each condition is answered by the `conditions` helper through
	 * `condition()`.
	 */
	public int getNumberOfConditions ()
	{
		return 19;
	}
	
	/**
	 * Each helper gets this object, which gives it access to the public fields below.
	 */
	public moogameActs actions = new moogameActs(this);
	public moogameCnds conditions = new moogameCnds(this);
	public moogameExpr expressions = new moogameExpr(this);
	
	// PROPERTIES
	//////////////////////////////////////////////////////////////////////
	public boolean bEnableServer;
	public int	nPort;
	public String szMotd = "";
	/**
	 * Set from a flag byte in `createRunObject`: nonzero gives `MOOSENDMETHOD_GUARANTEED`, zero
	 * gives `MOOSENDMETHOD_NONGUARANTEED`.
	 */
	public byte nSendMethod;
	/**
	 * 0 means the server path, -1 the channel, and any other value a user id, as `sendData` reads
	 * it.
	 */
	public int nSendRecepient;
	public int nUserId;
	public boolean bForceIMI;
	public String szINIFilename = "";
	public String szINIGroup = "";
	public String szINIItem = "";
	public boolean bObjX;
	public boolean bObjY;
	public boolean bObjDir;
	public boolean bObjSpd;
	public boolean bObjAcl;
	public boolean bObjDcl;
	/**
	 * No byte is read for this flag; `createRunObject` always sets it false.
	 */
	public boolean bObjAnm;
	public boolean bObjA;
	public boolean bObjB;
	public boolean bObjC;
	public boolean bObjFlags;
	public byte nDRMethod;
	public byte nPacketRouting;
	public byte nDirTracking;
	public int nFrameDelay;
	public int nThreshold;
	public int nProjection;
	public int nSmooth;
	public int nDRSelType;
	public int nDRUseTCP;
	public int nVersion;
	/**
	 * Head of a list that `handleRunObject` walks with `getNextDRPlayer`; these entries may send
	 * their state to `selectedChannel`.
	 */
	public moogameCDRPlayer oDRMe;
	/**
	 * Head of a second list; its entries are stepped only once initiated, and they publish their
	 * state instead of sending it.
	 */
	public moogameCDRPlayer oDRYou;
	public CObject oDRObj;
	public byte[] vpObjPacket;

	// EVENT PARAMETERS
	//////////////////////////////////////////////////////////////////////
	public String szString = "";
	public int nValue;
	public String szBinary = "";
	public int nBinary;
	public short nString_subchannel;
	public short nValue_subchannel;
	public short nBinary_subchannel;
	public short nObject_subchannel;
	public String szINIString = "";
	public int	nINIValue;
	public int nSenderId;
	public String szSenderName = "";
	public String szSenderIP = "";
	public String szUserName = "";
	public String szUserIP = "";
	public String szUserOldName = "";
	public String szErrString = "";
	public int nErrNumber;
	
	/**
	 * Created in `createRunObject`; `destroyRunObject` walks its player and server lists.
	 */
	public moogameMoo moo;
	/**
	 * The selected objects are the targets of sends: `selectedPlayer` for the server path,
	 * `selectedChannel` for channel and user sends and for dead-reckoning updates.
	 */
	public moogameMooPlayer selectedPlayer;
	public moogameMooChannel selectedChannel;
	public moogameMooUser selectedUser;
	public moogameMooStats selectedStats;
	public moogameMooServer selectedServer;
	public moogameMooConnection selectedConnection;
	public moogameMooSession selectedSession;
	public String szName = "MooGame";

	/**
	 * The thread that ran `createRunObject`; `threadSafeEvent` raises events directly only when
	 * called on it.
	 */
	private Thread mmfThread;
	/**
	 * Both the adder in `threadSafeEvent` and the drain in `handleRunObject` lock on this before
	 * touching `events`.
	 */
	private Object threadLock;
	private ArrayList events;
	
	// Cuts the string at the first control character
	private String fixString(String s)
	{
		// Any char below '\n' (codes 0 to 9, tab included) ends the string, so "Hi\0junk" becomes
		// "Hi", while a newline itself is kept.
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) < '\n')
				return s.substring(0, i);
		return s;
	}
	
	// ----------------------------------------------------------------
	// createRunObject
	// ----------------------------------------------------------------
	// Appelé juste après la création de votre objet.
	//
	public boolean createRunObject (CBinaryFile file, CCreateObjectInfo cob, int version)
	{
		// Read properties
		file.skipBytes (4);
		// Every read below consumes bytes in file order, so reading a field out of order or
		// skipping one shifts every later value.
		bForceIMI = file.readInt() != 0;
		nPort = file.readInt();
		bEnableServer = file.readByte() != 0;
		moo = new moogameMoo ();
		// The MOTD slot is 0x81 bytes wide either way; skipping it when no server is hosted keeps
		// the later offsets aligned.
		if (bEnableServer == true){
		            selectedServer = new moogameMooServer (this);
			// The server is hosted on `nPort` before its MOTD is read and set.
			selectedServer.HostServer (nPort);			
		            selectedServer.SetMOTD(fixString (file.readString (0x81)));
		} else {
			file.skipBytes (0x81);
		}
		if (file.readByte() != 0)
			nSendMethod = MOOSENDMETHOD_GUARANTEED;
		else
			nSendMethod = MOOSENDMETHOD_NONGUARANTEED;
		// A type of 1 is followed by an id read from the next int; any other type skips that int
		// and is stored as the recipient itself, so 0 selects the server path.
		byte nRecipientType = file.readByte();
		if (nRecipientType == 1)
			nSendRecepient = file.readInt();
		else 
		{
			file.skipBytes (4);
			nSendRecepient = nRecipientType;
		}
		// Three fixed 0x81-byte string slots follow; unlike the MOTD, these are not passed through
		// `fixString`.
		szINIFilename = file.readString (0x81);
		szINIGroup = file.readString (0x81);
		szINIItem = file.readString (0x81);
		bObjX = file.readByte() != 0;
		bObjY = file.readByte() != 0;
		bObjDir = file.readByte() != 0;
		bObjSpd = file.readByte() != 0;
		// No byte is consumed here, so the byte after the speed flag goes to `bObjA`.
		bObjAnm = false; // ignore animation
		bObjA = file.readByte() != 0;
		bObjB = file.readByte() != 0;
		bObjC = file.readByte() != 0;
		bObjFlags = file.readByte() != 0;
		nDRMethod = file.readByte();
		nPacketRouting = file.readByte();
		nDirTracking = file.readByte();
		nFrameDelay = file.readInt();
		nThreshold = file.readInt();
		nProjection = file.readInt();
		nSmooth = file.readInt();
		nDRSelType = file.readInt();
		nDRUseTCP = file.readInt();
		events = new ArrayList();
		// Capturing the thread here lets later calls from this same thread raise events at once
		// instead of queuing them.
		mmfThread = Thread.currentThread();
		threadLock = new Object();
		// `selectedStats` starts as the library's stats object, the same one `handleRunObject`
		// steps each frame through `moo.getStats()`.
		selectedStats = moo.getStats();
		return true;
	}

	/**
	 * The `& 0xFF` maps byte -1 to char 255 instead of a negative value; this mapping reverses the
	 * ISO-8859-1 encoding used by `writeString`.
	 */
	public static String bufferToString(byte[] in){
	        String out = "";
	        for (int i = 0; i < in.length; i++){
	            // Each byte becomes one char of 0..255, so the string length equals the buffer length.
	            out = out + (char)(in[i] & 0xFF);
	        }
	        return out;
	}
	
	// Sends a buffer to the server, the selected channel or one of its users
	public void sendData (byte buffer[], int type, int bufferChannel, int sendMethod,
		int recepient) 
	{
		// The server path sends through `selectedPlayer`, not a server object.
		if (recepient == MOORECEPIENT_SERVER) 
		{
			// objPlayer
			if (selectedPlayer == null || selectedPlayer.isValid() == false) 
			{
				// The error is raised with `now` false, and nothing is sent.
				OnError (5, "Bad Player object, you must select a Player.", false);				
				return;
			}
		            String sbuffer = bufferToString (buffer);
			// Any method value other than `MOOSENDMETHOD_GUARANTEED` takes the blast path.
			if (sendMethod == MOOSENDMETHOD_GUARANTEED) 
			{
				selectedPlayer.SendText (sbuffer, bufferChannel);
			} else 
			{
				selectedPlayer.BlastText (sbuffer, bufferChannel);
			}
		} 
		else if (recepient == MOORECEPIENT_CHANNEL) 
		{
			// objChannel
			if (selectedChannel == null || selectedChannel.IsValid() ==
				false) 
			{
				OnError (6, "Bad Channel object, you must select a Channel.", false);
				return;
			}
			if (sendMethod == MOOSENDMETHOD_GUARANTEED) 
			{
				selectedChannel.SendText (bufferToString(buffer), bufferChannel);
			} else 
			{
				selectedChannel.BlastText (bufferToString(buffer), bufferChannel);
			}
		} 
		else 
		{
			// objChannel but send specific user
			if (selectedChannel == null || selectedChannel.IsValid() ==
				false) 
			{
				OnError (6, "Bad Channel object, you must select a Channel.", false);
				return;
			}
			// The user is found by a linear search on id; if no user matches, nothing is sent and
			// no error is raised.
			for (int i = 0; i < selectedChannel.GetUserCount(); i++) 
			{
				moogameMooUser myuser = selectedChannel.GetUser(i);
				if (recepient == myuser.GetId()) 
					{
						if (sendMethod == MOOSENDMETHOD_GUARANTEED) 
						{
							myuser.SendText (bufferToString(buffer), bufferChannel);
						} else 
						{
							myuser.BlastText (bufferToString(buffer), bufferChannel);
						}
					// Setting `i` to the count ends the loop after the first match.
					i = selectedChannel.GetUserCount(); // END LOOP					
					}
				}
		}
	}

	public int getShort (byte buffer[], int offset)
	{
		// The low byte is unsigned and the high byte signed: {0x34,0x12} gives 4660, and
		// {0xFF,0xFF} gives 255 + (-1)*256 = -1.
		return (buffer[offset] & 0xFF) + buffer[offset+1] * 256;
	}
	
	public int getInteger (byte buffer[], int offset)
	{
		int value = 0;
		// The `+=` narrows each double from `Math.pow` back to int; for bytes 01 00 00 80 the
		// result is 1 + (-128)*16777216 = -2147483647.
		for (int i = 0; i < 4; i++)
		{
			// The three low bytes are unsigned; the highest carries the sign.
			value += (i < 3 ? buffer[offset+i] & 0xFF : buffer[offset+i]) * Math.pow (256, i);
		}
		return value;
	}
	
	/**
	 * Does the same as `readString`, with the arguments in a different order.
	 */
	public String getString (byte buffer[], int offset, int len)
	{
		String value = "";
		for (int i = 0; i < len; i++)
			value = value + (char) (buffer[offset+i] & 0xFF);
		return value;
	}
		
	public void writeByte (int value, int offset, byte buffer[]) {
	        // Only the low 8 bits are kept, so 300 is stored as 44.
	        buffer[offset++] = (byte)(value);
	}
	
	public void writeShort (int value, int offset, byte buffer[]) {
	        // Stored low byte first: 0x1234 becomes 0x34 then 0x12, and bits above 16 are dropped.
	        buffer[offset++] = (byte)((value & 0x00FF) >>  0);
	        buffer[offset++] = (byte)((value & 0xFF00) >>  8);
	}

	public void writeInteger (int value, int offset, byte buffer[]) {
	        // Little-endian; the high byte's shift is arithmetic, but the cast to byte keeps only
	        // its low 8 bits, so the stored value is correct.
	        buffer[offset++] = (byte)((value & 0x000000FF) >>  0);
	        buffer[offset++] = (byte)((value & 0x0000FF00) >>  8);
	        buffer[offset++] = (byte)((value & 0x00FF0000) >>  16);
	        buffer[offset++] = (byte)((value & 0xFF000000) >>  24);
	}
	
	public void writeString (String value, int offset, byte buffer[])
	{
		// One byte per char, with no length or terminator. The buffer must have room for every
		// char.
		byte bytes[] = value.getBytes(StandardCharsets.ISO_8859_1);
		for (int i = 0; i < bytes.length; i++)
			buffer[offset++] = bytes[i];
	}
	
	public int readByte (int offset, byte buffer[]) 
	{
	        // Returns the byte signed, in the range -128 to 127.
	        return buffer[offset];
	}

	public int readShort (int offset, byte buffer[]) 
	{
	        short b1 = (short)(buffer[offset++] & 0xFF); // low
	        short b2 = (short)(buffer[offset]);   // high
	        // Sign-extends like `getShort`: bytes 0xFF,0x7F give 255 + 127*256 = 32767.
	        return (short) (b1 + b2 * 256);
	}
	
	public int readInteger (int offset, byte buffer[]) 
	{
	        int b1 = buffer[offset++] & 0xFF; // lowest
	        int b2 = buffer[offset++] & 0xFF; // low
	        int b3 = buffer[offset++] & 0xFF; // high
	        int b4 = buffer[offset];   // highest
	        // Bytes FF FF FF FF give -16777216 + 16711680 + 65280 + 255 = -1.
	        return b4 * 16777216 + b3 * 65536 + b2 * 256 + b1;
	}
	
	public String readString (int offset, int len, byte buffer[])
	{
		String out = "";
		for (int i = offset; i < offset + len; i++)
		{
			out = out + (char)(buffer[i] & 0xFF);
		}
		return out;
	}

	public String makeINIFilename (String filename)
	{
		// The cut comes first, so a forced ".imi" can make the result up to 100 chars long.
		if (filename.length() > SSINI_MAXFILENAME)
		{
			filename = filename.substring (0, SSINI_MAXFILENAME);
		}
		if (!bForceIMI)
		{
			return filename;
		}
		else
		{
			// The match is case-sensitive, so "save.IMI" becomes "save.IMI.imi".
			if (filename.endsWith(".imi"))
				return filename;
			else
			{
				return filename + ".imi";
			}
		}
	}
	
	public void deleteList(moogameCDRPlayer srcFirst)
	{
		moogameCDRPlayer curNode = srcFirst;
		// The loop keeps going with whatever `removeFromList` returns, until that is null.
		while (curNode != null)
		{
			curNode = curNode.removeFromList (curNode);
		}
	}
	
	// ----------------------------------------------------------------
	// destroyRunObject
	// ----------------------------------------------------------------
	// Appel avant la destruction de votre objet
	//
	// Si fastMode = true, c'est pendant l'appel d'une fin de jeu
	//          Dans ce cas la plupart des objets du jeu ont déjà été détruits
	//          et les surfaces ne sont plus accessibles, la fonction n'a que
	//          peu de temps pour effectuer sa tâche
	//
	public void destroyRunObject (boolean bFast)
	{
		// All players and then all servers are disconnected, whatever the value of bFast. Each
		// Disconnect unlinks its own node but keeps its link to the next.
		for (moogameMooPlayer player = moo.headPlayer; player != null; player = player.getNextPlayer())
		    player.Disconnect();
		for (moogameMooServer svr = moo.headServer; svr != null; svr = svr.getNextServer())
		    svr.Disconnect();
	}

    public void OnError(int reason, String description, boolean now) {
        szErrString = description;
        // Error text and number are stored before the event fires, so conditions and expressions
        // handling the event can read them.
        nErrNumber = reason;
        // From another thread, a `now` of false makes the caller wait until `handleRunObject`
        // fires the event; a `now` of true returns at once.
        threadSafeEvent(moogameCnds.CND_ONERROR, now);
    }
    
    // Raises the event directly on the runtime thread, otherwise queues it for handleRunObject
    public void threadSafeEvent(int num, boolean now)
    {
    	// On the runtime thread, `now` chooses `pushEvent` over `generateEvent`.
    	if (mmfThread == Thread.currentThread ())
    	{
    		if (now)
    		{
    			super.ho.pushEvent (num, super.ho.getEventParam());
    		} else
    		{
    			super.ho.generateEvent (num, super.ho.getEventParam());
    		}
    	} else
    	{
    		moogameEvent e = new moogameEvent (num, now);
    		synchronized (threadLock)
    		{
    			events.add (e);
    		}
    		// Only non-immediate events block their caller, by yielding until `handleRunObject`
    		// sets `called`.
    		while (!now && !e.called)
    			Thread.yield();
    	}
    }
    
    public moogameDRPACKET updatePacketFromObject (moogameDRPACKET packet, CObject obj)
    {
	    	// Clears the method each time, since the same packet is reused across list entries and
	    	// only the sending branch sets it.
	    	packet.nMethod = 0;
    		// Position, direction and speed are truncated to short.
    		packet.nXPos = (short)obj.hoX;
    		packet.nYPos = (short)obj.hoY;
    		packet.nDir = (short)obj.roc.rcDir;
    		packet.nSpeed = (short)obj.roc.rcSpeed;
    		return packet;
    	}
    
    public CObject updateObjectFromPacket (CObject obj, moogameDRPACKET packet)
    {
    	obj.hoX = packet.nXPos;
    	obj.hoY = packet.nYPos;
    	// The direction is wrapped with `% 32`, so 33 becomes 1; speed is not written back to the
    	// object.
    	obj.roc.rcDir = packet.nDir % 32;
    	obj.roc.rcChanged=true;
    	obj.roc.rcCheckCollides=true;
		return obj;
	}
	
	// ----------------------------------------------------------------
	// handleRunObject
	// ----------------------------------------------------------------
	// Le code principal de votre objet est ici. Appelé à chaque boucle.
	//
	public int handleRunObject ()
	{
		// One packet is reused across both lists; each entry refills it from its source object
		// before use.
		moogameDRPACKET packet = new moogameDRPACKET();
		moogameCDRPlayer cDRYou = oDRYou;
		while (cDRYou != null)
		{
			// Entries in this list are skipped while paused or until they are initiated.
			if (!cDRYou.isPaused() && cDRYou.isInitiated())
			{
				cDRYou.setObject (updatePacketFromObject (packet, cDRYou.getSourceObject()));
				cDRYou.updateState ();
				cDRYou.publishState ();			
				// Update the object
				updateObjectFromPacket (cDRYou.getSourceObject(), cDRYou.getObject(packet));
			}
			cDRYou = cDRYou.getNextDRPlayer();
		}
		moogameCDRPlayer cDRMe = oDRMe;
		while (cDRMe != null)
		{			
			if (!cDRMe.isPaused())
			{
				cDRMe.setObject (updatePacketFromObject (packet, cDRMe.getSourceObject()));
				cDRMe.updateState ();
				// Only when `needUpdate` is true is the packet refreshed, tagged with the entry's
				// method and sent to `selectedChannel`; otherwise the object is still moved from
				// the entry's state.
				if (cDRMe.needUpdate () == true) 
				{			
					updatePacketFromObject (packet, cDRMe.getSourceObject());
					packet.nMethod = cDRMe.getMethod ();							
					cDRMe.setTarget (packet);
					cDRMe.sendState (selectedChannel);
				}
				// Update the object
				updateObjectFromPacket (cDRMe.getSourceObject(), cDRMe.getObject(packet));				
			}
			cDRMe = cDRMe.getNextDRPlayer();
		}
		// Library stats are stepped once per frame, before queued events fire.
		moo.getStats().runHandle();
        moogameEvent oEvents[];
        // The queue is copied and cleared under the lock so that no lock is held while events
        // fire; events added meanwhile wait for the next frame.
        synchronized(threadLock)
        {
            oEvents = new moogameEvent[events.size()];
            for(int ii = 0; ii < events.size(); ii++)
              oEvents[ii] = (moogameEvent)events.get(ii);
            events.clear();
        }
        for(int ii = 0; ii < oEvents.length; ii++)
        {
            moogameEvent oEvent = oEvents[ii];
            if(oEvent.pushEvent)
                super.ho.pushEvent(oEvent.conditionCode, super.ho.getEventParam());
            else
                super.ho.generateEvent(oEvent.conditionCode, super.ho.getEventParam());
            // Setting `called` releases the other thread waiting in `threadSafeEvent`.
            oEvent.called = true;
        }
		// Returns 0 every frame.
		return 0;
	}
	
	// ----------------------------------------------------------------
	// displayRunObject
	// ----------------------------------------------------------------
	public void displayRunObject (Graphics2D g)
	{
	}
	
	// ----------------------------------------------------------------
	// pauseRunObject		    
	// ----------------------------------------------------------------
	public void pauseRunObject ()
	{
	}
	
	// ----------------------------------------------------------------
	// continueRunObject 
	// ----------------------------------------------------------------
	public void continueRunObject ()
	{
	}

	// ----------------------------------------------------------------
	// saveRunObject
	// ----------------------------------------------------------------
	// Retourner false pour signaler une erreur
	//	
	public boolean saveRunObject (DataOutputStream f)
	{
		// Nothing is saved; true reports success.
		return true;
	}

	// ----------------------------------------------------------------
	// loadRunObject
	// ----------------------------------------------------------------
	// Retourner false pour signaler une erreur
	//	
	public boolean loadRunObject (DataInputStream f)
	{
		// Nothing is read back; true reports success.
		return true;
	}

	// ----------------------------------------------------------------
	// saveBackground
	// ----------------------------------------------------------------
	public void saveBackground (BufferedImage g)
	{
	}

	// ----------------------------------------------------------------
	// restoreBackground
	// ----------------------------------------------------------------
	public void restoreBackground (Graphics2D g)
	{
	}

	// ----------------------------------------------------------------
	// killBackground
	// ----------------------------------------------------------------
	public void killBackground()
	{
	}

	// ----------------------------------------------------------------
	// getRunObjectFont
	// ----------------------------------------------------------------
	// Retourne la font de cet objet (null si ne s'applique pas)
	public CFontInfo getRunObjectFont()
	{
		// The object has no font.
		return null;
	}

	// ----------------------------------------------------------------
	// setRunObjectFont
	// ----------------------------------------------------------------
	public void setRunObjectFont(CFontInfo fi, CRect pRc)
	{
	}

	// ----------------------------------------------------------------
	// getRunObjectTextColor
	// ----------------------------------------------------------------
	public int getRunObjectTextColor()
	{
		return 0;
	}

	// ----------------------------------------------------------------
	// setRunObjectTextColor
	// ----------------------------------------------------------------
	public void setRunObjectTextColor( int rgb )
	{
	}

	// ----------------------------------------------------------------
	// getRunObjectCollisionMask
	// ----------------------------------------------------------------
	public CMask getRunObjectCollisionMask( int flags ) 
	{
		return null;
	}

	// ----------------------------------------------------------------
	// getRunObjectSurface
	// ----------------------------------------------------------------
	public BufferedImage getRunObjectSurface()
	{
		return null;
	}


	// GET ZONE INFOS
	// ----------------------------------------------------------------
	public void getZoneInfos()
	{
	}

    public boolean condition(int num, CCndExtension cnd)
    {
        // Condition numbers are passed unchanged to the helper, which receives the raw condition
        // data.
        return conditions.get(num, cnd);
    }

    public void action(int num, CActExtension act)
    {
        // Action numbers go unchanged to the actions helper.
        actions.action(num, act);
    }

    public CValue expression(int num)
    {
        // The helper builds and returns the expression's value.
        return expressions.get(num);
    }
}

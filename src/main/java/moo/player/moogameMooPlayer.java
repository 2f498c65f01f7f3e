package moo.player;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import moo.moogameMooStats;

import obviRel.CRunmoogame;
import obviRel.moogameCDRPlayer;
import obviRel.moogameCnds;
import obviRel.moogameDRPACKET;

/**
 * Client-side state for one connection. Connected players form a singly linked list that starts at
 * moo.headPlayer and is chained through nextPlayer.
 */
public class moogameMooPlayer
{
	private String				serverMOTD;
	private String				serverIP;
	private int				serverPort;
	private String				playerName;
	private int				playerID;
	private String				playerIP;
	private short version = 0;
	
	private boolean				isValid;
	private boolean				isConnected;
										
	private List				channelList;
	
	private Socket				mooSocket;
	private moogameMooPlayerThread		listen;
	private Object				pntObject;
	private CRunmoogame	thisObject; // event class
	
	public moogameMooPlayer(CRunmoogame e)
	{
		serverMOTD = "";
		serverIP = "";
		serverPort = -1;
		playerName = "";
		playerID = -1;
		playerIP = "127.0.0.1";
		
		isValid = false;
		isConnected = false;
	
		channelList = new ArrayList(1);
		mooSocket = null;
	
		listen = null;
		pntObject = null;
		thisObject = e;
	}
	
	private moogameMooPlayer nextPlayer = null;
	public moogameMooPlayer getNextPlayer(){
		return nextPlayer;
	}
	
	private moogameMooStats stats = new moogameMooStats();
	
	// open network connection
	public void Connect( String host, int port, String player_name )
	{
		// A second Connect on a valid player is ignored. Any exception is swallowed. If the socket
		// cannot be opened, the player stays invalid and unlinked.
		if(isValid)
			return;

		try{
			mooSocket = new Socket(host, port);
			// set all the player things and so on
			serverIP = host;
			serverPort = port;
			playerName = player_name;
			playerIP = mooSocket.getLocalAddress().getHostAddress();
				
			// Only validity is set here. SignOn, SendText and SetName also need isConnected, so
			// they stay no-ops until SetConnected(true) is called.
			SetValid( true );
			
			//insert this player into the moo players linked list, as its last node.
			nextPlayer = null;
			if(thisObject.moo.headPlayer == null){ // if there's no first node then
				thisObject.moo.headPlayer = this;  // assign one.
			}else{
				moogameMooPlayer lastNode = null;
				// Walks to the tail so players stay in connection order.
				for(moogameMooPlayer e = thisObject.moo.headPlayer; e != null; e = e.nextPlayer){ // go through
					lastNode = e;   // and get to the last
				} // node and assign
				lastNode.nextPlayer = this; // the next node as this
			}
				
			// start receiving messages
			listen = new moogameMooPlayerThread(mooSocket, this); // let the thread handle it
			listen.start();
		}catch(Exception e){
		}
	}
	
	// get the MOTD from the server
	public String GetMOTD()
	{
		return serverMOTD;
	}
	
	// get the servers IP address
	public String GetServerIP()
	{
		return serverIP;
	}
	
	// get servers port number
	public int GetPort()
	{
		return serverPort;
	}
	
	// get player name
	public String GetName()
	{
		return playerName;
	}
	
	// get the IP of this player
	public String GetIP()
	{
		return playerIP;
	}
	
	// get the ID of this player
	public int GetId()
	{
		return playerID;
	}
	
	// get number of channels this player is signed on to
	public int GetChannelCount()
	{
		return channelList.size();
	}
	
	// get a channel object
	public moogameMooChannel GetChannel(int nIndex)
	{
		return (moogameMooChannel) channelList.get( nIndex );
	}
	
	// Sign on channel
	public moogameMooChannel SignOn( String channelName )
	{
		moogameMooChannel returnChannel = null;
		
		if(isConnected)
		{
			// The channel is created with Id 0 and listed before any reply arrives, so
			// FindChannel(0) can match it until SetId changes it.
			returnChannel = new moogameMooChannel(channelName, 0, listen);
			AddChannel(returnChannel);
			listen.SendSignOnRequest(channelName);
		}		
		
		return returnChannel;
	}
	
	// send text to all
	public void SendText(String szText, int subchannel)
	{
		if(isConnected)
			listen.SendTextToServer(szText,subchannel);
	}
	
	// blast text to all users on all channels.
	public void BlastText(String szText, int subchannel)
	{
		SendText(szText, subchannel);
	}
	
	// disconnect from server
	public void Disconnect()
	{
		// The disconnect event fires even when the player is already invalid. Calling this twice
		// raises it twice.
		OnDisconnected(this);

		if(isValid)
		{
			// Iterates from the end because UserSignedOff removes the channel from channelList
			// through RemoveChannel. Going backwards keeps the remaining lower indexes in place.
			for(int n = (channelList.size() - 1); n >= 0; n--){ // for every channel...
				moogameMooChannel thisChannel = (moogameMooChannel)channelList.get(n); // get them from the channel list
				if(thisChannel.IsValid()) // if they're valid...
					thisChannel.UserSignedOff(); // sign off of it
			}
			
			SetValid(false); // tell the system we're not using this anymore
			SetConnected(false); // and that we are in fact not connected
			
			try{
				mooSocket.close();
			}catch(Exception e){}
			
			
			//delete this player from moo's linked list of players
			moogameMooPlayer lastNode = null;
			// Unlinks the first node that is this player and returns. This player's own nextPlayer
			// is left unchanged.
			for(moogameMooPlayer e = thisObject.moo.headPlayer; e != null; e = e.getNextPlayer()){ // go through the list
				if(e == this){ // until you find this object
					if(lastNode == null){ // and if it is the first node
						thisObject.moo.headPlayer = e.getNextPlayer(); // and assign its base node link as the next players node (because this node won't be here)
						return;
					} else { // or
						lastNode.nextPlayer = e.getNextPlayer(); // it could be located in between two other nodes, then we need
						return;  // to assign the last node as the next 
					} 
				} // player in the list
				lastNode = e;
			}
			
		}
	}

	// change player name
	public void SetName( String szNewName )
	{
		if(isConnected)
		{
			playerName = szNewName;
			listen.SendNameChangeRequest(szNewName);
		}		
	}

	// attach some sort of pnt
	public void SetPrivateData(Object pnt)
	{
		pntObject = pnt;
	}
	
	// get that pnt
	public Object GetPrivateData()
	{
		return pntObject;
	}
	
	/*********  GET/SET Player internal system stuff  ***********/	
	// set the player Id
	protected void SetId(int nId)
	{
		playerID = nId;
	}
	// set the MOTD
	protected void SetMOTD(String szMOTD)
	{
		serverMOTD = szMOTD;
	}
	
	// set if valid
	protected void SetValid(boolean nVal)
	{
		isValid = nVal;
	}	
	
	// is player valid
	public boolean isValid()
	{
		return isValid;
	}
	
	// set is players connected
	protected void SetConnected(boolean nVal)
	{
		isConnected = nVal;
	}
	
	// are we already connected
	public boolean isConnected()
	{
		return isConnected;
	}
	
		// Add channel to our list
	protected moogameMooChannel AddChannel(moogameMooChannel channel)
	{
		channelList.add(channel);
		return channel;
	}
	
	// This is a cleanup function which is the only function which will call OnSignedOff
	public moogameMooChannel RemoveChannel(moogameMooChannel thisChannel)
	{
		// OnSignedOff fires only when the channel was actually in the list. Removing the same
		// channel again raises no event.
		if(channelList.remove(thisChannel))
			OnSignedOff(this, thisChannel);
		
		return thisChannel;
	}

	// Find the position of a channel in array.
	// Returns -1 if it wasn't found
	public int FindChannel(int nId)
	{
		int listSize = channelList.size();
		for(int n = 0; n < listSize; n++)
		{
			if(((moogameMooChannel)channelList.get(n)).GetId() == nId)
			{
				return n;
			}
		}
		
		return -1;
	}
	
		public int FindChannel(moogameMooChannel channel){
			for(int i=0; i < channelList.size(); ++i){
				if(channel == channelList.get(i)){
					return i;
				}
			}
			return -1;
		}
	
	/**
	 * Unlike Disconnect, this does not unlink the player from moo's player list.
	 */
	protected void DisconnectPlayer()
	{
		OnDisconnected(this);

		if(isValid)
		{
			// Tell all the channels we're leaving yo! From the end, as each one leaves channelList.
			for(int n = channelList.size() - 1; n >= 0; n--)
			{
				moogameMooChannel thisChannel = (moogameMooChannel)channelList.get(n);
				thisChannel.UserSignedOff();
			}
			
			SetValid(false);
			SetConnected(false);
			
		    try{
				mooSocket.close();
			}catch(Exception e){}
		}		
	}
	
	/***** SYSTEM FUNCTIONS SHOULD DEFINE THESE CALLBACKS *****/
	// the following functions are called from the network
	// and should call your functions appropriately
	//on event handled
	public void OnConnected( moogameMooPlayer player )
  	{
  	  thisObject.threadSafeEvent(moogameCnds.CND_ONCONNECT, false);
  	}

	//on event handled
  	public void OnDisconnected(moogameMooPlayer thisPlayer )
  	{
  	  thisObject.threadSafeEvent(moogameCnds.CND_ONDISCONNECT, false);
  	}

  	public void OnSignedOn( moogameMooPlayer player, moogameMooChannel thisChannel )
  	{
  	  thisObject.threadSafeEvent(moogameCnds.CND_ONSIGNON,false);// (channel opened)
  	}

  	public void OnSignedOff( moogameMooPlayer thisPlayer, moogameMooChannel thisChannel )
  	{
  	  thisObject.threadSafeEvent(moogameCnds.CND_ONSIGNOFF,false);// (channel closed)
  	  // Both DR lists are cleared whichever channel closed.
  	  thisObject.deleteList(thisObject.oDRYou);
  	  thisObject.deleteList(thisObject.oDRMe);
  	  thisObject.oDRYou = null;
  	  thisObject.oDRMe = null;
  	}

  	public void OnMsgFromServer( moogameMooPlayer thisPlayer, String msg, int subchannel )
  	{
		byte msgByte[];

		// Empty messages are ignored. The first character is the message type, and the payload
		// starts at byte 1.
		if (msg.length() > 0) {
			switch (msg.charAt(0)) {
			case CRunmoogame.MOOGAME_INIVALUE:
				msgByte = msg.getBytes(StandardCharsets.ISO_8859_1);
				thisObject.nINIValue = thisObject.readInteger(1, msgByte);
				thisObject.threadSafeEvent(moogameCnds.CND_ONVALUELOADED,false);
				break;
			case CRunmoogame.MOOGAME_INISTRING:
				msgByte = msg.getBytes(StandardCharsets.ISO_8859_1);
				thisObject.szINIString = thisObject.readString(1, msgByte.length - 1, msgByte);
				thisObject.threadSafeEvent(moogameCnds.CND_ONSTRINGLOADED,false);
				break;
			}
		}
  	}

  	public void OnMessage( moogameMooPlayer thisPlayer, moogameMooUser user, String msg, int subchannel )    
  	{
  		byte msgByte[] = null;
  		
  		if(msg.length() > 0) {
			switch(msg.charAt(0)){
	  		//thread safe Event as messages are asynchronous with Fusion
			case CRunmoogame.MOOGAME_STRING:
				msgByte = msg.getBytes(StandardCharsets.ISO_8859_1);
				thisObject.szString = thisObject.readString(1, msgByte.length - 1, msgByte);
				thisObject.nString_subchannel = (short) subchannel;
				thisObject.nSenderId = user.GetId();
				thisObject.szSenderName = user.GetName();
				thisObject.szSenderIP = user.GetIP();
				thisObject.threadSafeEvent(moogameCnds.CND_ONSTRINGMESSAGE,false);
				break;
			case CRunmoogame.MOOGAME_VALUE:
				msgByte = msg.getBytes(StandardCharsets.ISO_8859_1);
				thisObject.nValue = thisObject.readInteger(1, msgByte);
				thisObject.nValue_subchannel = (short) subchannel;
				thisObject.nSenderId = user.GetId();
				thisObject.szSenderName = user.GetName();
				thisObject.szSenderIP = user.GetIP();
				thisObject.threadSafeEvent(moogameCnds.CND_ONVALUEMESSAGE,false);
				break;
			case CRunmoogame.MOOGAME_BINARY:
				msgByte = msg.getBytes(StandardCharsets.ISO_8859_1);
				// Payload length is the byte count minus the type byte. For example, 5 bytes give
				// nBinary 4.
				thisObject.nBinary = msgByte.length - 1;
				thisObject.szBinary = thisObject.readString(1, msgByte.length - 1, msgByte);
				thisObject.nBinary_subchannel = (short) subchannel;
				thisObject.nSenderId = user.GetId();
				thisObject.szSenderName = user.GetName();
				thisObject.szSenderIP = user.GetIP();
				thisObject.threadSafeEvent(moogameCnds.CND_ONBINARYMESSAGE,false);
				break;
			case CRunmoogame.MOOGAME_OBJECT:
				msgByte = msg.getBytes(StandardCharsets.ISO_8859_1);
				thisObject.vpObjPacket = thisObject.readString(1, msgByte.length - 1, msgByte).getBytes(StandardCharsets.ISO_8859_1);
				thisObject.nObject_subchannel = (short) subchannel;
				thisObject.nSenderId = user.GetId();
				thisObject.szSenderName = user.GetName();
				thisObject.szSenderIP = user.GetIP();
				thisObject.threadSafeEvent(moogameCnds.CND_ONOBJECTMESSAGE,false);
				break;
			// All four types share one handler. The track number is read at byte offset 9. The
			// packet goes to every unpaused DR player whose Id and track match the sender's. The
			// first packet initialises the player; later ones only set its target.
			case CRunmoogame.DRMETHOD_POINTTOPOINT: case CRunmoogame.DRMETHOD_LINEARMOTION:
			case CRunmoogame.DRMETHOD_QUADRATICMOTION: case CRunmoogame.DRMETHOD_CUBICSPLINES: {
				msgByte = msg.getBytes(StandardCharsets.ISO_8859_1);
				for(moogameCDRPlayer e = thisObject.oDRYou; e != null; e = e.getNextDRPlayer()) {
					if(e.getId() == user.GetId()) {
						if(e.getTrack() == thisObject.readInteger(9, msgByte)) {
							if(!e.isPaused()) {
								moogameDRPACKET drp = new moogameDRPACKET(msgByte);
								if(e.isInitiated()) {
									e.setTarget(drp);
								}else {
									e.initState(drp);
								}
							}
						}
					}
				}
				break; }
    		}
  		
  		}//end if(String is not 0)
  	}

  	public void OnNameChanged( moogameMooChannel thisChannel, moogameMooUser user, String szUserOldName )
  	{
  		thisObject.nUserId = user.GetId();
  		thisObject.szUserName = user.GetName();
  		thisObject.szUserIP = user.GetIP();
  		thisObject.szUserOldName = szUserOldName;
  		thisObject.threadSafeEvent(moogameCnds.CND_ONNAMECHANGED,false);
  	}

  	public void OnUserIsOn( moogameMooChannel thisChannel, moogameMooUser user )
  	{
  	  	thisObject.nUserId = user.GetId();
  		thisObject.szUserName = user.GetName();
  		thisObject.szUserIP = user.GetIP();
			thisObject.threadSafeEvent(moogameCnds.CND_ONUSERISHERE,false);
  	}

  	public void OnUserJoin( moogameMooChannel thisChannel, moogameMooUser user )
  	{
  		thisObject.nUserId = user.GetId();
  		thisObject.szUserName = user.GetName();
  		thisObject.szUserIP = user.GetIP();
			thisObject.threadSafeEvent(moogameCnds.CND_ONUSERJOINED,false);
  	}

  	public void OnUserLeft( moogameMooChannel thisChannel, moogameMooUser user )
  	{
  		thisObject.nUserId = user.GetId();
  		thisObject.szUserName = user.GetName();
  		thisObject.szUserIP = user.GetIP();
  		thisObject.threadSafeEvent(moogameCnds.CND_ONUSERLEFT,false);
  		
  		// next is read before removal so the walk can continue past a node taken out of the list.
  		moogameCDRPlayer e = thisObject.oDRYou, next = null;
		while(e != null) {
			next = e.getNextDRPlayer();
			if(e.getId() == thisObject.nUserId) {
				thisObject.oDRYou = e.removeFromList(thisObject.oDRYou);
			}
			e = next;
		}
  	}
  	
  	/**
  	 * Each byte count is recorded twice: in this player's stats and in the shared moo totals.
  	 */
  	public void readPacket(int bytes){
  		stats.recordInPacket(bytes);
  		thisObject.moo.readPacket(bytes);
  	}
  	
  	public void writePacket(int bytes){
  		stats.recordOutPacket(bytes);
  		thisObject.moo.writePacket(bytes);
  	}
	public moogameMooStats getStats() {
		return stats; 
	}
	
	public short getVersion(){
		return version;
	}
	
	public void setVersion(short ver){
		version = ver;
	}
}

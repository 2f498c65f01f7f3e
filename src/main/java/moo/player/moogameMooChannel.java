/*
 * Represents one channel the player has joined, holding its users, its master user, a validity
 * flag and attached data. Sends and sign-offs go through the player thread given at construction,
 * and only while the channel is valid. UserSignedOff invalidates every user, empties the list,
 * marks the channel invalid and then asks the player to drop it.
 */
package moo.player;

import java.util.ArrayList;

public class moogameMooChannel
{
	private String			channelName;
	private int			Id;
	private moogameMooUser masterUser;
	private boolean			isValid;
	
	/**
	 * Raw list holding moogameMooUser objects; only AddUser adds to it and RemoveUser and
	 * UserSignedOff take from it.
	 */
	private ArrayList		userList;
	private	moogameMooPlayerThread		protocol;
	private Object			pntObject;
	
	public moogameMooChannel( String channelName, int Id, moogameMooPlayerThread protocol )
	{
		isValid = true;
		userList = new ArrayList(8);
		pntObject = null;
		this.Id = Id;
		this.channelName = channelName;
		this.protocol = protocol;
	}
	
	public String GetName()
	{
		return channelName;
	}
	
	
	public int GetId()
	{
		return Id;
	}
	
	public void SetId(int e)
	{
		Id = e;
	}

	public int GetUserCount()
	{
		return userList.size();
	}
	
	public moogameMooUser GetUser(int nPos)
	{
		return (moogameMooUser)userList.get(nPos);
	}
	
	public moogameMooPlayer getPlayer()
	{
		return protocol.getPlayer();
	}
	

	public void SignOff()
	{
		// Once UserSignedOff has cleared isValid, repeated calls send nothing.
		if(isValid)
			protocol.SignUserOff(Id);
	}	

	public boolean IsValid()
	{
		return isValid;
	}	

	public void SendText(String szText, int subchannel)
	{
		if(isValid)
			protocol.SendTextFromUser(Id, szText, subchannel);
	}

	public void BlastText(String szText, int subchannel)
	{
		if(isValid)
			protocol.SendTextFromUser(Id, szText, subchannel);
	}
	
	public void SetPrivateData(Object pnt)
	{
		pntObject = pnt;
	}

	public Object GetPrivateData()
	{
		return pntObject;
	}
	
	public boolean isMaster() {
		
		// False when no master is set; otherwise compares the master's Id with the local player's
		// Id.
		return (masterUser != null && masterUser.GetId() == protocol.getPlayer().GetId());
	}

	public void setMasterUser(moogameMooUser user) {
		masterUser = user;
	}

	public moogameMooUser GetMasterUser() {
		return masterUser;
	}
	
	/**
	 * Unlike SendText, this does not check isValid and passes nId as an extra argument.
	 */
	protected void SendUserText(String szText, int subchannel, int nId)
	{
		protocol.SendTextFromUser(Id, szText, subchannel, nId);
	}
	
	protected void SetValid(boolean nValid)
	{
		isValid = nValid;
	}

	protected void AddUser(moogameMooUser user)
	{
		userList.add(user);
	}

	protected void RemoveUser(moogameMooUser user)
	{
		userList.remove(user);
	}
		
	public moogameMooUser FindUser(int nId)
	{
		int listSize = userList.size();
		for(int n = 0; n < listSize; n++)
		{
			moogameMooUser thisUser = (moogameMooUser)userList.get(n);
			if(thisUser.GetId() == nId)
			{
				return thisUser;
			}
		}
		
		return null;
	}
	
	public int FindUser(moogameMooUser u)
	{
		for(int i=0; i < userList.size(); ++i){
			// Matches by reference, so an equal but distinct user object returns -1.
			if(u == userList.get(i)){
				return i;
			}
		}
		return -1;
	}
	
	public void UserSignedOff()
	{
		// nuke all the users
		int listSize = userList.size();
		for(int n = 0; n < listSize; n++)
		{
			moogameMooUser thisUser = (moogameMooUser)userList.get(n);
			thisUser.SetValid(false);
		}
		
		// The list is emptied and the flag cleared before RemoveChannel, so the sign-off callback
		// it triggers sees an invalid, empty channel.
		userList.clear();
		SetValid( false );
		getPlayer().RemoveChannel( this );
	}
}

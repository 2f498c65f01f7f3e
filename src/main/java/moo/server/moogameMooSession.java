package moo.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * moogameMooSession Class used to represent a user session on a moogameMooServer. To
 * use, you should just get instances of this class through the moogameMooServer
 * methods and events.
 * 
 */

public class moogameMooSession {
	/**
	 * connectionList is a synchronized list, but every iteration still holds its lock, because its
	 * iterators are not themselves synchronized.
	 */
	private int ID;
	private String name;
	private moogameMooConnection masterConnection;
	private moogameMooServer server;
	private List connectionList;
	private boolean isValid;
	private Object pntObject;

	/**
	 * Constructor for moogameMooSession.
	 * 
	 * @param theID
	 * @param theName
	 * @param serverLink
	 * @param theMaster
	 */
	public moogameMooSession(int theID, String theName, moogameMooServer serverLink,
			moogameMooConnection theMaster) {
		// The creator becomes master, and a new session starts valid.
		super();
		connectionList = Collections.synchronizedList(new ArrayList(8));
		isValid = true;
		pntObject = null;
		ID = theID;
		name = theName;
		masterConnection = theMaster;
		server = serverLink;
	}

	/*
	 * Session information methods
	 */

	/**
	 * Get name of the moogameMooSession.
	 * 
	 * @return String
	 */
	public String GetName() {
		return name;
	}

	/**
	 * Get moogameMooSession ID.
	 * 
	 * @return int
	 */
	public int GetId() {
		return ID;
	}

	/**
	 * Get master moogameMooConnection (e.g. the person who created the moogameMooSession).
	 * DO NOT FREE THIS CONNECTION BECAUSE IT IS IN USE BY THE moogameMooSession.
	 * 
	 * @return moogameMooConnection
	 */
	public moogameMooConnection GetMasterConnection() {
		return masterConnection;
	}

	/**
	 * Set master moogameMooConnection (e.g. the person who created the moogameMooSession).
	 * 
	 * @param theMaster
	 */
	public void SetMasterConnection(moogameMooConnection theMaster) {
		masterConnection = theMaster;
	}

	/**
	 * Get number of moogameMooConnection's in this session.
	 * 
	 * @return int
	 */
	public int GetConnectionCount() {
		return connectionList.size();
	}

	/**
	 * Is this moogameMooSession valid?
	 * 
	 * @return boolean
	 */
	public boolean IsValid() {
		return isValid;
	}

	/**
	 * Set private user data, which can be any object. Not used by moogameMooSession.
	 * 
	 * @param theData
	 */
	public void SetPrivateData(Object theData) {
		pntObject = theData; // object for linking this session to user data
	}

	/**
	 * Get private user data, which can be any object.  
	 * 
	 * @return Object
	 */
	public Object GetPrivateData() {
		return pntObject;
	}

	/**
	 * Handy utility method to get server that this session is on.
	 * 
	 * @return moogameMooServer
	 */
	public moogameMooServer GetServer() {
		return server;
	}

	/**
	 * Get moogameMooConnection based on index in list of moogameMooConnection's.
	 * 
	 * @param index
	 */
	public moogameMooConnection GetConnection(int index) {
		// Out-of-range indexes return null rather than throwing. This lets index loops tolerate
		// the list shrinking between the size check and the get.
		if (index >= 0) {
			if (connectionList.size() > index) {
				return (moogameMooConnection) (connectionList.get(index));
			} else {
				return null; // index beyond end of array
			}
		} else {
			return null; // index less than zero
		}
	}

	/**
	 * Remove moogameMooConnection based on index in list of moogameMooConnection's.
	 * 
	 * @param index
	 */
	public void SignOff(int index) {
		// method for user soft disconnection
		// may be used internally, or by outside object, so removal is better idea
		moogameMooConnection theConnection = (moogameMooConnection) connectionList.get(index);
		RemoveConnection(theConnection);
	}

	/*
	 * User rights methods
	 */

	/**
	 * Cause a piece of text to be sent to this moogameMooSession and every moogameMooConnection in
	 * it.
	 * 
	 * @param theMessage
	 * @param theType
	 */
	public void SendText(String theMessage, int theType) {
		// An invalid session silently drops text.
		if (isValid) {
			// check for validity
			synchronized (connectionList) {
				Iterator iter = connectionList.iterator();
				moogameMooConnection currCon;
				while (iter.hasNext()) {
					currCon = (moogameMooConnection) iter.next();
					currCon.SendText(theMessage, theType);
				}
			}
		}
	}

	public void BlastText(String theMessage, int theType) {
		SendText(theMessage, theType);
	}

	/**
	 * Set whether or not this moogameMooSession is valid.
	 * 
	 * @param value
	 * @see moogameMooSession#IsValid()
	 */
	protected void SetValid(boolean value) {
		// sets internal variable to this value
		isValid = value;
	}

	/*
	 * User management methods
	 */

	/**
	 * Find a specific moogameMooConnection, based on the connection ID. Also see
	 * moogameMooSession#GetConnection(int).
	 * 
	 * @param theID
	 * @return moogameMooConnection
	 */
	protected moogameMooConnection FindConnection(int theID) {
		// we search through the moogameMooConnection list to find this id
		// return null for unfound
		synchronized (connectionList) {
			Iterator iter = connectionList.iterator();
			moogameMooConnection currCon = null;
			while (iter.hasNext()) {
				currCon = (moogameMooConnection) iter.next();
				if (currCon.GetId() == theID) {
					return currCon;
				}
			}
			return null;
		}
	}

	/**
	 * Add moogameMooConnection to this session.
	 * 
	 * @param theConnection
	 */
	protected void AddConnection(moogameMooConnection theConnection) {
		// we add the moogameMooConnection to the list
		// we also need to send the new moogameMooConnection a bunch of other moogameMooConnection info
		// as well as send the new connection to all the other connections
		synchronized (connectionList) {
			// The list lock is held throughout, so no one else joins between the two passes. The
			// newcomer is added only after both passes, so it never gets a user-on or join packet
			// about itself. Duplicates are not checked.
			Iterator iter1 = connectionList.iterator();
			Iterator iter2 = connectionList.iterator();
			moogameMooConnection currCon;
			while (iter1.hasNext()) {
				currCon = (moogameMooConnection) iter1.next();
				// The newcomer learns about each existing member.
				theConnection.SendOnUserOn(currCon, this);
			}
			while (iter2.hasNext()) {
				currCon = (moogameMooConnection) iter2.next();
				// Each existing member learns about the newcomer.
				currCon.SendOnUserJoin(theConnection, this);
			}
			connectionList.add(theConnection);
		}
	}

	/**
	 * Remove moogameMooConnection from this session.
	 * 
	 * @param theConnection
	 */
	protected synchronized void RemoveConnection(moogameMooConnection theConnection) {
		// we remove the moogameMooConnection from the list
		// if we remove a moogameMooConnection, and all the connections are gone,
		// we destroy the moogameMooSession
		// otherwise all other connections will be notified of the user going away
		if (connectionList.remove(theConnection)) {
			if (GetConnectionCount() == 0) {
				// all connections have gone, so destroy moogameMooSession
				server.OnSessionLeft(theConnection, this);
				server.DestroySession(this);
			} else { // all that should be done is to let each connection know
						// that the user has left
				if (theConnection.GetId() == masterConnection.GetId()) { 
					// When the master leaves, ownership passes to whoever is now first in the
					// list.
					masterConnection = GetConnection(0);
				} 
				server.OnSessionLeft(theConnection, this);
				synchronized (connectionList) {
					// we do not want users to draft in when everything is doing
					// this, it could be messy
					Iterator iter = connectionList.iterator();
					moogameMooConnection currCon;
					while (iter.hasNext()) {
						currCon = (moogameMooConnection) iter.next();
						currCon.SendOnUserLeft(theConnection, this);
					}
				}
			}
			// The departed connection is no longer in the list, so it is told separately that it
			// left.
			theConnection.SendOnUserLeft(theConnection, this);
		}
	}

	/**
	 * Remove all moogameMooConnection 's from this session. After performing this action, The
	 * session will not, of course, be destroyed.
	 */
	protected void RemoveAllConnections() {
		// Each member is told only of its own departure, not of the others. The session is neither
		// destroyed nor marked invalid.
		synchronized (connectionList) {
			Iterator iter = connectionList.iterator();
			moogameMooConnection currCon;
			while (iter.hasNext()) {
				currCon = (moogameMooConnection) iter.next();
				server.OnSessionLeft(currCon, this);
				currCon.SendOnUserLeft(currCon, this);
			}
			connectionList.clear();
		}
	}

	/**
	 * Cause a name change event to be sent to this session's connection list.
	 * 
	 * @param theConnection
	 */
	protected void SendNameChange(moogameMooConnection theConnection) {
		synchronized (connectionList) {
			Iterator iter = connectionList.iterator();
			moogameMooConnection currCon;
			while (iter.hasNext()) {
				currCon = (moogameMooConnection) iter.next();
				currCon.SendNameChange(theConnection);
			}
		}
	}

	/**
	 * Get human-readable version of this session.
	 * 
	 * @return String
	 */
	public String toString() {
		String outStr = ""; // stored as a string
		// For example, " 5. lobby (2 users, master 3 )"; "user" is singular only for exactly one
		// member.
		if (GetConnectionCount() != 1) {
			outStr = " " + GetId() + ". " + GetName() + " (" + GetConnectionCount()
					+ " users, master " + masterConnection.GetId() + " )";
		} else {
			outStr = " " + GetId() + ". " + GetName() + " (" + GetConnectionCount()
					+ " user, master " + masterConnection.GetId() + " )";
		}
		return outStr;
	}
}

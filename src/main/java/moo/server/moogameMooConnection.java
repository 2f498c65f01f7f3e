/*
 * Represents one client connected to the server: its id, name, address, version, the sessions it
 * belongs to and per-connection traffic counters. Outgoing events are forwarded to the owning
 * server thread, and every forwarding method does nothing once the connection has been marked
 * invalid. Session membership lives in a synchronized list, and the methods that walk it hold that
 * list's lock for the whole loop. Traffic counts are recorded both here and on the server.
 */
package moo.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import moo.moogameMooStats;

public class moogameMooConnection {
	private int version;
	private int ID;
	private String name;
	private String IP;
	private moogameMooServer server; //pointer back to server
	private moogameMooServerThread protocol;
  private List sessionList;
	private boolean isValid;
	private Object pntObject;
	private moogameMooStats stats = new moogameMooStats();

	public moogameMooConnection(int PlayerID, String PlayerName, String PlayerIP, moogameMooServer ms, moogameMooServerThread pt) {
		// Wrapped so that single add, remove, get and size calls are thread-safe; walking it still
		// needs an explicit lock on the list.
		sessionList = Collections.synchronizedList(new ArrayList(8));
		isValid = true;
		pntObject = null;

		ID = PlayerID;
		name = PlayerName;
		IP = PlayerIP;
		server = ms;
		protocol = pt;
	}

	public String GetClientIP() {
		return IP;
	}

	public String GetName() {
		return name;
	}

	public int GetId() {
		return ID;
	}

	public int GetSessionCount() {
		return sessionList.size();
	}

	public moogameMooServer GetServer() {
		return server;
	}

	public boolean IsValid() {
		return isValid;
	}

	public moogameMooSession GetSession(int index) {
		moogameMooSession ret = null;

		// An out-of-range index, including a negative one, gives null rather than an exception.
		if ((index >= 0) && (sessionList.size() > index)) {
      ret = (moogameMooSession) sessionList.get(index);
		}

		return ret;
  }

	public void SignOff(int sessionIndex) {
		// An out-of-range index is ignored; otherwise the session itself is asked to remove this
		// connection.
		if ((sessionIndex >= 0) && (sessionList.size() > sessionIndex)) {
      moogameMooSession s = (moogameMooSession) sessionList.get(sessionIndex);
			if (s != null) {
				s.RemoveConnection(this);
			}
		}
	}

	public void SendText(String Text, int MessageAttributes) {
		if (isValid) {
			protocol.SendTextFromServer(Text,MessageAttributes);
		}
	}

	public void BlastText(String Text, int MessageAttributes) {
		if (isValid) {
			protocol.SendTextFromServer(Text,MessageAttributes);
		}
	}

	public void SetPrivateData(Object pData) {
		pntObject = pData;
	}

	public Object GetPrivateData() {
		return pntObject;
  }

	protected void SetName(String UserName) {
		// The lock is held so the name update and the notice to each session happen without the
		// list changing underneath the iterator.
		synchronized (sessionList) {
			name = UserName;

      Iterator i = sessionList.iterator();

			while (i.hasNext()) {
        moogameMooSession s = (moogameMooSession) i.next();
				s.SendNameChange(this);
			}
		}
	}

	/**
	 * Linear scan returning the first session whose id matches, or null when none does.
	 */
	protected moogameMooSession FindSession(int SessionId) {
		moogameMooSession ret = null;

		synchronized (sessionList) {
			Iterator i = sessionList.iterator();

			while (i.hasNext()) {
        moogameMooSession s = (moogameMooSession) i.next();
				if (s.GetId()==SessionId) {
					ret = s;
					break;
				}
			}
		}

		return ret;
	}

	protected void SetValid(boolean IsValid) {
		isValid = IsValid;
	}

	protected void AddSession(moogameMooSession s) {
		sessionList.add(s);
	}

	protected void RemoveSession(moogameMooSession s) {
		sessionList.remove(s);
	}

	/**
	 * Only asks the server thread to close the socket; sessions and the valid flag are left as
	 * they are.
	 */
	protected void Disconnect() {
		protocol.CloseSocket();
	}

	protected void SignOffAll() {
    synchronized (sessionList) {
      Iterator i = sessionList.iterator();

      while (i.hasNext()) {
        moogameMooSession s = (moogameMooSession) i.next();
        s.RemoveConnection(this);
      }
    }
	}

	public int GetVersion() {
		return (version);
	}

	public void SetVersion(int ver) {
		version = ver;
	}

	protected void SendUserText(int senderID, int channelID, String text, int messageAttributes) {
		if (isValid) {
			protocol.SendTextFromUser(senderID, channelID, text, messageAttributes);
		}
	}

	protected void BlastUserText(int senderID, int channelID, String text, int messageAttributes) {
		//for now blast is identical to send
		if (isValid) {
			protocol.SendTextFromUser(senderID, channelID, text, messageAttributes);
		}
	}

	protected void SendOnUserOn(moogameMooConnection connection, moogameMooSession session) {
		if (isValid) {
			protocol.SendOnUserOn(connection, session);
		}
	}

	protected void SendOnUserJoin(moogameMooConnection connection, moogameMooSession session) {
		if (isValid) {
			protocol.SendOnUserJoin(connection, session);
		}
	}

	protected void SendOnUserLeft(moogameMooConnection connection, moogameMooSession session) {
		if (isValid) {
			protocol.SendOnUserLeft(connection, session);
		}
	}

	protected void SendNameChange(moogameMooConnection connection) {
		if (isValid) {
			protocol.SendNameChange(connection);
		}
	}

  /**
   * Format is a leading space, the id, ". ", the name, " - " and the IP; id 3 with name Bob starts
   * " 3. Bob - ".
   */
  public String toString() {
    return(" " + GetId() + ". " + GetName() + " - " + GetClientIP());
  }

	/**
	 * Counts the packet size twice: once in this connection's own stats and once in the
	 * server-wide totals.
	 */
	public void readPacket(int size) {
		stats.recordInPacket(size);
		server.readPacket(size);
	}

	public void writePacket(int size) {
		stats.recordOutPacket(size);
		server.writePacket(size);
	}

	public moogameMooStats getStats() {
		return stats;
	}
}

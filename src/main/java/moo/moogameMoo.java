/*
 * Keeps the network statistics and the heads of two singly linked chains, one of players and one
 * of servers, and answers count and index questions by walking them. The player and server methods
 * start at headPlayer or headServer and follow getNextPlayer or getNextServer until null. Channel,
 * user, connection and session indexes are not counted here; each method asks the object's parent
 * for the position. readPacket and writePacket only pass packet sizes on to the shared stats
 * object.
 */
package moo;

import moo.player.moogameMooChannel;
import moo.player.moogameMooPlayer;
import moo.player.moogameMooUser;
import moo.server.moogameMooConnection;
import moo.server.moogameMooServer;
import moo.server.moogameMooSession;

public class moogameMoo {
	/**
	 * Created once in the constructor; readPacket and writePacket feed it, and getStats returns
	 * this same instance.
	 */
	moogameMooStats stats;
	/**
	 * First node of the player chain, or null when there are no players; it is public, so code
	 * elsewhere links and unlinks nodes.
	 */
	public moogameMooPlayer headPlayer;
	public moogameMooServer headServer;

	public moogameMoo() {
		stats = new moogameMooStats();
	}

	public int playerCount() {
		moogameMooPlayer curPlayer;
		int playerCount;

		curPlayer = headPlayer;
		playerCount = 0;

		while (curPlayer != null) {
			playerCount++;
			curPlayer = curPlayer.getNextPlayer();
		}

		return playerCount;
	}

	/**
	 * Zero-based walk down the chain: with three players, 2 returns the third and 3 returns null;
	 * a negative number never matches, so it also gives null.
	 */
	public moogameMooPlayer getPlayer(int playerNumber) {
		moogameMooPlayer curPlayer;
		int playerCount;

		curPlayer = headPlayer;
		playerCount = 0;

		while (curPlayer != null) {
			if (playerCount == playerNumber)
				return curPlayer;

			playerCount++;
			curPlayer = curPlayer.getNextPlayer();
		}

		return null;
	}

	public int serverCount() {
		moogameMooServer curServer;
		int serverCount;

		curServer = headServer;
		serverCount = 0;

		while (curServer != null) {
			serverCount++;
			curServer = curServer.getNextServer();
		}

		return serverCount;
	}

	public moogameMooServer getServer(int serverNumber) {
		moogameMooServer curServer;
		int serverCount;

		curServer = headServer;
		serverCount = 0;

		while (curServer != null) {
			if (serverCount == serverNumber)
				return curServer;

			serverCount++;
			curServer = curServer.getNextServer();
		}

		return null;
	}

	/**
	 * Matches by reference, not by equality, and returns -1 for null, for an invalid player, or
	 * for one that is not in the chain.
	 */
	public int getPlayerIndex(moogameMooPlayer player) {
		moogameMooPlayer curPlayer;
		int playerIndex;

		// Check players linked list
		if (player == null || player.isValid() == false)
			return -1;

		curPlayer = headPlayer;
		playerIndex = 0;

		while (curPlayer != null) {
			if (curPlayer == player)
				return playerIndex;
			playerIndex++;
			curPlayer = curPlayer.getNextPlayer();
		}
		return -1;
	}

	public int getServerIndex(moogameMooServer server) {
		moogameMooServer curServer;
		int serverIndex;

		// Check servers linked list
		if (server == null || server.IsValid() == false)
			return -1;

		curServer = headServer;
		serverIndex = 0;

		while (curServer != null) {
			if (curServer == server)
				return serverIndex;
			serverIndex++;
			curServer = curServer.getNextServer();
		}
		return -1;
	}

	/**
	 * Only null and validity are checked here; the position itself comes from the owning player's
	 * FindChannel.
	 */
	public int getChannelIndex(moogameMooChannel channel) {
		moogameMooPlayer player;

		// Check channel's parent
		if (channel == null || channel.IsValid() == false)
			return -1;
		player = channel.getPlayer();
		return player.FindChannel(channel);
	}

	public int getUserIndex(moogameMooUser user) {
		moogameMooChannel channel;

		// Check user's parent
		if (user == null || user.IsValid() == false)
			return -1;
		channel = user.GetChannel();
		return channel.FindUser(user);
	}

	public int getConnectionIndex(moogameMooConnection conn) {
		moogameMooServer server;

		// Check connection's parent
		if (conn == null || conn.IsValid() == false)
			return -1;
		server = conn.GetServer();
		return server.FindConnection(conn);
	}

	public int getSessionIndex(moogameMooSession session) {
		moogameMooServer server;

		// Check session's parent
		if (session == null || session.IsValid() == false)
			return -1;
		server = session.GetServer();
		return server.FindSession(session);
	}

	/**
	 * Records only the size in the stats; nothing is read here.
	 */
	public void readPacket(int size) {
		stats.recordInPacket(size);

	}

	public void writePacket(int size) {

		stats.recordOutPacket(size);

	}

	public moogameMooStats getStats() {
		return stats;

	}
}

/*
 * Accepts client sockets for one server on a background thread and starts a moogameMooServerThread
 * for each.
 */
package moo.server;

import java.net.ServerSocket;
import java.net.Socket;

public class moogameMooServerListenThread extends Thread {
	private ServerSocket	serverSocket;
	private moogameMooServer server;
	
	public moogameMooServerListenThread(ServerSocket serverSocket, moogameMooServer server) {
		super("MooServerListenThread");
		this.serverSocket = serverSocket;
		this.server = server;
	}
	
	public void run() {
		while (!serverSocket.isClosed()) {
			Thread.yield();
			try {
				// Errors are ignored; once the socket is closed the loop test ends the thread.
				Socket clientSocket = serverSocket.accept();
				new moogameMooServerThread(clientSocket, server).start();
			} catch (Exception e) {
			} 
		}
	}
}

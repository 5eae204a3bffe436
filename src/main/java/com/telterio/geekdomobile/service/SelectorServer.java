/*
 * Runs a one-thread NIO server on loopback port 6018 that accepts clients, reads text messages of
 * the form name;request and hands each to a Command from CommandFactory, which replies through the
 * shared write buffer. shutdown clears running and wakeup unblocks select so the loop sees the
 * change; on exit the server socket, every registered channel and the selector are closed, then
 * stopped is set and the service stops itself.
 */
package com.telterio.geekdomobile.service;

import com.telterio.geekdomobile.command.Command;
import com.telterio.geekdomobile.command.CommandFactory;
import com.telterio.geekdomobile.command.RestoreFileCommand;
import com.telterio.geekdomobile.util.Components;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Iterator;
import java.util.Set;

public final class SelectorServer extends Thread {

	private CoreService service;

	/**
	 * One buffer each, shared by all clients; readBuffer is cleared after every read.
	 */
	private ByteBuffer readBuffer = ByteBuffer.allocate(1024);

	private ByteBuffer writeBuffer = ByteBuffer.allocate(1024);

	private boolean running = true;

	public boolean stopped = false;

	private Selector selector;

	private CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();

	/**
	 * Static and set by any client's restore command; once set, readable keys on every channel go
	 * to RestoreFileCommand.
	 */
	public static boolean restoreRequested = false;

	public SelectorServer(CoreService service) throws IOException {
		this.selector = Selector.open();
		this.service = service;
	}

	public final void shutdown() {
		this.running = false;
	}

	public final void wakeup() {
		if (selector != null) {
			selector.wakeup();
			Components.getInstance().getDebugLog().info("selector server", "wakeup");
		}
	}

	public final void run() {

		ServerSocketChannel ssc = null;
		ServerSocket socket = null;
		try {
			ssc = ServerSocketChannel.open();
			socket = ssc.socket();
			// the PC reaches the port through the USB link's forward to this device's loopback
			socket.bind(new InetSocketAddress(InetAddress.getByName("localhost"), 6018));
			ssc.configureBlocking(false);
			ssc.register(selector, SelectionKey.OP_ACCEPT);

			try {
				while (running) {
					// Blocks until a key is ready or wakeup is called; running is checked again
					// only after it returns.
					int readyCount = selector.select();
					Components.getInstance().getDebugLog().info("selector server", "select sum >>" + readyCount);
					Set<SelectionKey> selectedKeys = selector.selectedKeys();
					Iterator<SelectionKey> it = selectedKeys.iterator();

					while (it.hasNext()) {
						SelectionKey key = it.next();
						// The key must leave the selected set by hand, or select would report it
						// again on the next pass.
						it.remove();

						if ((key.isReadable()) && (restoreRequested)) {
							SocketChannel channel = (SocketChannel) key
									.channel();
							RestoreFileCommand restoreCommand = new RestoreFileCommand(
									this.service);

							restoreCommand.restoreFile(channel, writeBuffer);
						} else if (key.isAcceptable()) {
							ServerSocketChannel server = (ServerSocketChannel) key
									.channel();
							SocketChannel channel = server.accept();

							// A channel must be non-blocking before it can register with a
							// selector.
							channel.configureBlocking(false);
							channel.register(selector, SelectionKey.OP_READ);
						} else if (key.isReadable()) {
							SocketChannel channel = (SocketChannel) key
									.channel();

							int count;
							try {
								count = channel.read(readBuffer);
							} catch (IOException e) {
								count = -1; // a client that reset its connection is closed like one that ended it
							}
							if (count > 0) {

								readBuffer.flip();
								String msg = decoder.decode(readBuffer).toString();
								// Example: the bytes ping;42 give command ping and request 42;
								// text without a semicolon gives an empty request.
								String[] array = msg.split(";");
								String commandName = "";
								String request = "";
								if (array.length > 0) {
									commandName = array[0];
								}
								if (array.length > 1) {
									request = array[1];
								}
								// The restore message still goes to the factory below; only later
								// readable events take the RestoreFileCommand branch.
								if (commandName.equals("--restore_datafile--")) {
									restoreRequested = true;
								}

								Components.getInstance().getDebugLog().info(
										"selector server",
										"client >>" + commandName + "===="
												+ request);
								Command command = CommandFactory.getInstance(
										this.service).createCommand(commandName);

								// When the factory returns null the message gets no reply.
								if (command != null) {
									command.handle(channel, writeBuffer, request);
								}
							} else {
								channel.close();
							}

							// Resets position and limit so the next read, from any channel, starts
							// at offset zero.
							readBuffer.clear();
						}
					}
				}

			} catch (IOException ex) {
				ex.printStackTrace();
			} finally {
				Components.getInstance().getDebugLog().info("selector server", "thread close:");
				if (socket != null) {
					socket.close();
				}

				if (ssc != null) {
					ssc.close();
				}
				// A channel still registered is only really closed when its selector lets it go.
				for (SelectionKey key : selector.keys()) {
					key.channel().close();
				}
				selector.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			stopped = true;
			service.stopSelf();
		}
	}
}

package com.quavovia.Roshan;

/*
 * Test helper: "another user" of the gateway stand-in, a plain loopback socket speaking
 * unnamed.Packet. login() does the challenge login (200, 201, 202 = (challenge +
 * password.toLowerCase()).hashCode(), 203); everything received is kept for await().
 */

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import gateway.Gateway;
import unnamed.Attribute;
import unnamed.Packet;

public class Peer {
	private final Socket socket;
	private final OutputStream out;
	private final List<Packet> received = new ArrayList<Packet>();
	private short nextId = 1;

	private Peer(Gateway gateway) throws IOException {
		socket = new Socket("127.0.0.1", gateway.getSocketPort());
		out = socket.getOutputStream();
		final InputStream in = new BufferedInputStream(socket.getInputStream());
		Thread reader = new Thread(() -> {
			try {
				while (true) {
					Packet p = new Packet();
					p.readFrom(in);
					synchronized (received) {
						received.add(p);
						received.notifyAll();
					}
				}
			} catch (IOException e) {
				// closed
			}
		}, "peer");
		reader.setDaemon(true);
		reader.start();
	}

	/** A logged-in user (presence 1) on its own socket. */
	public static Peer login(Gateway gateway, String user, String password) throws Exception {
		Peer p = new Peer(gateway);
		Packet challenge = p.request(200, 5, user, 9, (byte) 1);
		p.send(202, 1, (challenge.getString((short) 1) + password.toLowerCase()).hashCode());
		p.await(203);
		return p;
	}

	/** Sends a packet of (field id, value) pairs (String, Byte, Short, Integer, byte[]) and returns at once. */
	public synchronized short send(int type, Object... fields) throws IOException {
		Packet p = new Packet((short) type);
		for (int i = 0; i + 1 < fields.length; i += 2) {
			short id = (short) ((Integer) fields[i]).intValue();
			Object v = fields[i + 1];
			p.addAttribute(v instanceof String ? new Attribute(id, (String) v)
					: v instanceof Byte ? new Attribute(id, ((Byte) v).byteValue())
					: v instanceof Short ? new Attribute(id, ((Short) v).shortValue())
					: v instanceof byte[] ? new Attribute(id, (byte[]) v)
					: new Attribute(id, ((Integer) v).intValue()));
		}
		p.setId(nextId++);
		p.writeTo(out);
		out.flush();
		return p.getId();
	}

	/** Sends a request and waits for its first answer (a packet with its id). */
	public Packet request(int type, Object... fields) throws Exception {
		short id = send(type, fields);
		long end = System.currentTimeMillis() + 5000;
		synchronized (received) {
			while (true) {
				for (Packet p : received) {
					if (p.getId() == id) {
						received.remove(p);
						return p;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) throw new AssertionError("no answer to " + type);
				received.wait(left);
			}
		}
	}

	/** Waits for (and takes) the first received packet of this type. */
	public Packet await(int type) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		synchronized (received) {
			while (true) {
				for (Packet p : received) {
					if (p.getType() == type) {
						received.remove(p);
						return p;
					}
				}
				long left = end - System.currentTimeMillis();
				if (left <= 0) throw new AssertionError("no packet " + type);
				received.wait(left);
			}
		}
	}

	public void close() throws IOException {
		socket.close();
	}
}

// Part of the stand-in for the school's server (see StubServer), for tests and the start command.
package stubserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The push port: UTF-8 lines of one JSON object each (SocketMsgItem). Answers login and heartbeat,
 * acks and relays chat lines, kicks out the older connection of a user who logs in twice, and keeps
 * lines for users who are offline until they ask for them ("offline", 30 at a time).
 */
final class Push {
	private final StubServer server;
	private final List<Conn> conns = new CopyOnWriteArrayList<>();
	private final Map<String, List<String>> pending = new HashMap<>();

	Push(StubServer server) {
		this.server = server;
	}

	void start(ServerSocket ss) {
		StubServer.daemon(() -> {
			while (true) {
				try {
					Conn c = new Conn(ss.accept());
					conns.add(c);
					StubServer.daemon(c::read);
				} catch (IOException e) {
					return;
				}
			}
		});
	}

	/** Sends a line to the user's connection, or keeps it until the user asks for offline lines. */
	synchronized void deliver(String userId, String line) {
		if (!send(userId, line)) {
			pending.computeIfAbsent(userId, k -> new ArrayList<>()).add(line);
		}
	}

	/** Sends a line to the user's open connections; false if there is none. */
	boolean send(String userId, String line) {
		boolean sent = false;
		for (Conn c : conns) {
			if (userId.equals(c.userId)) {
				sent |= c.send(line);
			}
		}
		return sent;
	}

	/** Closes every connection (what a dropped network does). */
	void dropAll() {
		for (Conn c : conns) {
			c.close();
		}
	}

	private static JsonObject reply(String funcid) {
		JsonObject o = new JsonObject();
		o.addProperty("funcid", funcid);
		o.addProperty("sendtime", Store.now());
		return o;
	}

	private void handle(Conn c, String text) {
		JsonObject in = JsonParser.parseString(text).getAsJsonObject();
		String funcid = in.has("funcid") ? in.get("funcid").getAsString() : "";
		switch (funcid) {
		case "login": {
			c.userId = in.has("from") ? in.get("from").getAsString() : null;
			for (Conn old : conns) {
				if (old != c && c.userId != null && c.userId.equals(old.userId)) {
					JsonObject kick = reply("kickout");
					kick.addProperty("content", "您的账号已在其他设备登录");
					old.send(kick.toString());
					old.close();
				}
			}
			JsonObject o = reply("login");
			synchronized (this) {
				List<String> l = pending.get(c.userId);
				o.addProperty("msgCount", l == null ? 0 : l.size());
			}
			c.send(o.toString());
			break;
		}
		case "heartbeat":
		case "heartbeart":
			c.send(reply("heartbeart").toString());
			break;
		case "im":
		case "img":
			if (c.userId != null && server.store().chat(in, c.userId)) {
				JsonObject ack = reply("ack");
				ack.add("msgid", in.get("msgid"));
				c.send(ack.toString());
			}
			break;
		case "offline":
			synchronized (this) {
				List<String> l = pending.getOrDefault(c.userId, new ArrayList<>());
				List<String> batch = new ArrayList<>(l.subList(0, Math.min(30, l.size())));
				l.removeAll(batch);
				for (String line : batch) {
					c.send(line);
				}
			}
			break;
		default:
		}
	}

	private final class Conn {
		final Socket socket;
		volatile String userId;

		Conn(Socket socket) {
			this.socket = socket;
		}

		void read() {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = r.readLine()) != null;) {
					if (!line.trim().isEmpty()) {
						try {
							handle(this, line.trim());
						} catch (RuntimeException e) {
							System.err.println("stubserver push: bad line " + line + ": " + e);
						}
					}
				}
			} catch (IOException e) {
				// closed
			} finally {
				close();
			}
		}

		synchronized boolean send(String line) {
			try {
				OutputStream out = socket.getOutputStream();
				out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
				return true;
			} catch (IOException e) {
				close();
				return false;
			}
		}

		void close() {
			conns.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}
}

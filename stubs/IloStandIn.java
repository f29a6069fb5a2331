/*
 * A stand-in for an iLO, the management processor the app talks to. It is not an iLO: it is a
 * small server, written from what the app sends and expects, that lets the app's network jobs run
 * on this machine. It keeps real state (sessions, power, health, mounted media) and prints one
 * line for every request and console event it gets.
 *
 *   java stubs/IloStandIn.java [address [user [password]]]    (defaults 127.0.0.1 admin secret)
 *
 * It listens for HTTPS on port 443 of the address (run it as root) with a self-signed certificate
 * made at start, and for the remote console on one more port, which its rc info reports. Lines on
 * standard input drive the server: "power on", "power off", "health 0|1|2", "share USER ADDRESS".
 * The KVM stream it sends is the one StateMachine's class comment documents.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class IloStandIn {
	public static final int WIDTH = 256, HEIGHT = 192;
	/** Console answer statuses, as version 2 numbers them. */
	public static final int OK = 0, DENIED = 1, BUSY = 2, NO_SESSIONS = 6, NOT_LICENSED = 7;

	/** Off: no Redfish rc info, so the app falls back to version 1 (/json/rc_info). */
	public volatile boolean redfish = true;
	/** What the console port answers a live session: OK, or one of the refusals. */
	public volatile int answer = OK;
	public volatile boolean power = true;
	public volatile int health = 0;
	public volatile String media = "";
	public final List<String> events = new CopyOnWriteArrayList<>();

	private final String user, password;
	private final String masterKey;
	private final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<String, String>());
	private final boolean[][] painted = new boolean[HEIGHT / 16][WIDTH / 16];
	private final SecureRandom random = new SecureRandom();
	private final HttpsServer https;
	private final ServerSocket console;
	private volatile Console active;

	public static void main(String[] args) throws Exception {
		IloStandIn ilo = new IloStandIn(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? args[1] : "admin",
				args.length > 2 ? args[2] : "secret");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null;) {
			String[] w = line.trim().split("\\s+");
			if (w[0].equals("power"))
				ilo.setPower(w.length > 1 && w[1].equals("on"));
			else if (w[0].equals("health") && w.length > 1)
				ilo.setHealth(Integer.parseInt(w[1]));
			else if (w[0].equals("share"))
				ilo.shareRequest(w.length > 1 ? w[1] : "", w.length > 2 ? w[2] : "");
		}
	}

	public IloStandIn(String address, String user, String password) throws Exception {
		this.user = user;
		this.password = password;
		this.masterKey = hex(bytes(16));
		InetAddress bind = InetAddress.getByName(address);
		console = new ServerSocket(0, 50, bind);
		https = HttpsServer.create(new InetSocketAddress(bind, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(tls(address)));
		https.createContext("/", this::http);
		https.start();
		thread(this::acceptConsoles);
		thread(this::heartbeat);
		log("listening on https://" + address + ":443 and console port " + console.getLocalPort());
	}

	public void stop() throws IOException {
		https.stop(0);
		console.close();
		Console c = active;
		if (c != null)
			c.close();
	}

	private void log(String event) {
		events.add(event);
		System.out.println("iLO stand-in: " + event);
	}

	private static void thread(Runnable r) {
		Thread t = new Thread(r, "iLO stand-in");
		t.setDaemon(true);
		t.start();
	}

	private byte[] bytes(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	/** A self-signed certificate for the address, made with the JDK's keytool. */
	private static SSLContext tls(String address) throws Exception {
		File store = File.createTempFile("ilo-stand-in", ".p12");
		store.delete();
		store.deleteOnExit();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ilo",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + address, "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "stand-in", "-keypass", "stand-in").inheritIO().start();
		if (p.waitFor() != 0)
			throw new IOException("keytool failed");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			ks.load(in, "stand-in".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "stand-in".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	// ---------------------------------------------------------------- HTTPS

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
	}

	private String cookieSession(HttpExchange x) {
		String cookie = x.getRequestHeaders().getFirst("Cookie");
		Matcher m = Pattern.compile("(?i)sessionKey=(\\w+)").matcher(cookie == null ? "" : cookie);
		return m.find() && sessions.containsKey(m.group(1)) ? m.group(1) : null;
	}

	private void http(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		log(x.getRequestMethod() + " " + path);
		String type = "application/json";
		String reply;
		int status = 200;
		if (path.equals("/json/login_session") && "login".equals(field(body, "method"))) {
			if (user.equals(field(body, "user_login")) && password.equals(field(body, "password"))) {
				String key = hex(bytes(16));
				sessions.put(key, user);
				x.getResponseHeaders().add("Set-Cookie", "sessionKey=" + key + "; path=/");
				reply = "{\"session_key\":\"" + key + "\",\"user_name\":\"" + user + "\"}";
				log("login " + user);
			} else {
				status = 403;
				reply = "{\"message\":\"JS_ERR_LOST_SESSION\"}";
				log("login refused");
			}
		} else if (path.equals("/json/login_session")) {
			log("logout " + (sessions.remove(field(body, "session_key")) != null ? "done" : "of no session"));
			reply = "{}";
		} else if (path.equals("/redfish/v1/Managers/1/RcInfo/")) {
			String token = x.getRequestHeaders().getFirst("X-Auth-Token");
			status = !redfish ? 404 : token != null && sessions.containsKey(token) ? 200 : 403;
			reply = "{\"MasterKey\":\"" + masterKey + "\",\"RcPort\":" + console.getLocalPort() + "}";
		} else if (path.equals("/json/rc_info") || path.equals("/json/overview")) {
			status = cookieSession(x) != null ? 200 : 403;
			reply = path.equals("/json/rc_info")
					? "{\"enc_key\":\"" + masterKey + "\",\"rc_port\":" + console.getLocalPort() + ",\"optional_features\":\"ENCRYPT_KEY\"}"
					: "{\"product_name\":\"Stand-in Server\",\"server_name\":\"standin\",\"ilo_fw_version\":\"1.00\",\"system_health\":\""
							+ (health == 0 ? "OP_STATUS_OK" : "OP_STATUS_DEGRADED") + "\"}";
		} else if (path.equals("/ribcl")) {
			type = "text/xml";
			reply = ribcl(body);
		} else if (path.equals("/")) {
			type = "text/html";
			reply = "<html><body><h1>iLO stand-in</h1><p>Power " + (power ? "on" : "off") + "</p></body></html>";
		} else {
			status = 404;
			reply = "{}";
		}
		if (status != 200)
			reply = "{\"message\":\"error " + status + "\"}";
		byte[] b = reply.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().add("Content-Type", type);
		x.sendResponseHeaders(status, b.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
	}

	private static String response(String status, String message) {
		return "<?xml version=\"1.0\"?>\n<RIBCL VERSION=\"2.23\">\n<RESPONSE STATUS=\"" + status + "\" MESSAGE='" + message
				+ "' />\n";
	}

	/** Answers each command of the RIBCL document, after checking LOGIN. */
	private String ribcl(String body) {
		StringBuilder out = new StringBuilder();
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new java.io.ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
			Element login = (Element) doc.getElementsByTagName("LOGIN").item(0);
			if (login == null || !user.equals(login.getAttribute("USER_LOGIN")) || !password.equals(login.getAttribute("PASSWORD"))) {
				log("RIBCL login refused");
				return response("0x005F", "Login credentials rejected.") + "</RIBCL>\n";
			}
			for (Node group = login.getFirstChild(); group != null; group = group.getNextSibling())
				for (Node cmd = group.getFirstChild(); cmd != null; cmd = cmd.getNextSibling()) {
					if (cmd.getNodeType() != Node.ELEMENT_NODE)
						continue;
					String name = cmd.getNodeName();
					log("RIBCL " + name);
					if (name.equals("GET_HOST_POWER_STATUS")) {
						out.append(response("0x0000", "No error")).append("<GET_HOST_POWER HOST_POWER=\"")
								.append(power ? "ON" : "OFF").append("\"/>\n</RIBCL>\n");
					} else if (name.equals("SET_HOST_POWER")) {
						setPower(((Element) cmd).getAttribute("HOST_POWER").equalsIgnoreCase("Yes"));
						out.append(response("0x0000", "No error")).append("</RIBCL>\n");
					} else {
						// Any other command gets only a bare "No error" response with no data,
						// whereas the device's RIBCL interface returns the data block that a GET
						// command asks for.
						out.append(response("0x0000", "No error")).append("</RIBCL>\n");
					}
				}
		} catch (Exception e) {
			log("RIBCL not understood: " + e.getMessage());
			return response("0x0001", "Syntax error") + "</RIBCL>\n";
		}
		return out.length() > 0 ? out.toString() : response("0x0000", "No error") + "</RIBCL>\n";
	}

	// ---------------------------------------------------------------- server state

	public void setPower(boolean on) {
		log("power " + (on ? "on" : "off"));
		power = on;
		Console c = active;
		if (c != null) {
			c.status();
			if (on) {
				for (int code : new int[] { 0x0010, 0x00A0, 0x0290 })
					c.command(5, new byte[] { (byte) code, (byte) (code >> 8) }, null);
				c.screen();
			}
		}
	}

	public void setHealth(int h) {
		log("health " + h);
		health = h;
	}

	/** Another user asks to share the console. */
	public void shareRequest(String who, String address) {
		Console c = active;
		if (c != null)
			c.command(9, new byte[0], notice(who, address));
	}

	private static byte[] notice(String who, String address) {
		byte[] b = new byte[128];
		byte[] u = who.getBytes(StandardCharsets.UTF_8), a = address.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(u, 0, b, 0, Math.min(63, u.length));
		System.arraycopy(a, 0, b, 64, Math.min(63, a.length));
		return b;
	}

	private void heartbeat() {
		while (true) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			Console c = active;
			if (c != null)
				c.status();
		}
	}

	// ---------------------------------------------------------------- remote console

	private void acceptConsoles() {
		while (!console.isClosed()) {
			try {
				Socket s = console.accept();
				thread(() -> channel(s));
			} catch (IOException e) {
				return;
			}
		}
	}

	/** One console channel: the handshake, then what the client sends. */
	private void channel(Socket s) {
		try {
			s.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(s.getInputStream());
			Channel ch = new Channel(s);
			int kind = redfish ? handshake2(in, ch) : handshake1(in, ch);
			if (kind < 0) {
				s.close();
				return;
			}
			String who = sessions.get(ch.token);
			String from = s.getInetAddress().getHostAddress();
			if (kind == 0) {
				Console old = active;
				Console c = new Console(ch);
				active = c;
				log("KVM channel of " + who + " from " + from);
				if (old != null) {
					log("console acquired from " + old.kvm.token.substring(0, 4) + "…");
					old.command(6, new byte[0], notice(who, from));
					// the old console closes on the notice; its channels close here too, later
					thread(() -> {
						try {
							Thread.sleep(2000);
							old.close();
						} catch (Exception e) {
						}
					});
				}
				c.screen();
				kvm(in, c);
			} else {
				// the command channel's handshake may end first: wait a while for its KVM channel
				Console c = active;
				for (int i = 0; i < 50 && (c == null || !c.kvm.token.equals(ch.token)); i++) {
					Thread.sleep(100);
					c = active;
				}
				if (c == null || !c.kvm.token.equals(ch.token)) {
					s.close();
					return;
				}
				c.cmd = ch;
				log("command channel of " + who);
				c.status();
				commands(in, c);
			}
		} catch (IOException | InterruptedException e) {
			// the client went away
		}
		try {
			s.close();
		} catch (IOException e) {
		}
	}

	private Cipher ofb8(int mode, byte[] key, byte[] iv) throws IOException {
		try {
			Cipher c = Cipher.getInstance("AES/OFB8/NoPadding");
			c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
			return c;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** Version 2: returns the channel (0 KVM, 1 command), or -1 when refused. */
	private int handshake2(DataInputStream in, Channel ch) throws IOException {
		byte[] iv = new byte[16], hello = new byte[38], keys = new byte[64];
		in.readFully(iv);
		in.readFully(hello);
		byte[] master = new byte[16];
		for (int i = 0; i < 16; i++)
			master[i] = (byte) Integer.parseInt(masterKey.substring(2 * i, 2 * i + 2), 16);
		try {
			// the key derivation of Communication.DoKeyDerivation, from the master key
			ByteBuffer message = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
			message.putInt(1).put("iLO IRC".getBytes()).put((byte) 0).put("key derivation".getBytes()).putInt(keys.length * 8);
			Mac hmac = Mac.getInstance("HmacSHA512");
			hmac.init(new SecretKeySpec(master, "HmacSHA512"));
			hmac.update(message.array(), 0, message.position());
			hmac.doFinal(keys, 0);
		} catch (Exception e) {
			throw new IOException(e);
		}
		hello = ofb8(Cipher.DECRYPT_MODE, java.util.Arrays.copyOfRange(keys, 0, 16), iv).update(hello);
		ch.token = new String(hello, 6, 32, StandardCharsets.US_ASCII);
		int status = sessions.containsKey(ch.token) ? answer : DENIED;
		byte[] serverIv = bytes(16);
		ch.out.write(serverIv);
		ch.cipher = ofb8(Cipher.ENCRYPT_MODE, java.util.Arrays.copyOfRange(keys, 16, 32), serverIv);
		byte[] reply = new byte[37];
		reply[0] = (byte) status;
		ch.send(reply);
		log("console handshake (version 2) of channel " + hello[1] + ": status " + status);
		return status == OK ? hello[1] : -1;
	}

	/** Version 1: returns the channel (0 KVM, 1 command), or -1 when refused. */
	private int handshake1(DataInputStream in, Channel ch) throws IOException {
		if (answer == NOT_LICENSED) {
			ch.send(new byte[] { 0x54 });
			log("console handshake (version 1): not licensed");
			return -1;
		}
		ch.send(new byte[] { 0x50 });
		byte[] request = new byte[34];
		in.readFully(request);
		int cmd = (request[0] & 0xFF) | (request[1] & 0xFF) << 8;
		for (int i = 0; (cmd & 0x8000) != 0 && i < 32; i++)
			request[2 + i] ^= masterKey.charAt(i % masterKey.length());
		ch.token = new String(request, 2, 32, StandardCharsets.US_ASCII);
		int status = sessions.containsKey(ch.token) ? answer : DENIED;
		int[] v1 = { 0x52, 0x51, 0x53, 0, 0, 0, 0x58 };
		ch.send(new byte[] { (byte) v1[status] });
		log("console handshake (version 1) of command " + Integer.toHexString(cmd) + ": status " + status);
		return status != OK ? -1 : (cmd & 0xFF) == 1 ? 0 : 1;
	}

	private void kvm(DataInputStream in, Console c) throws IOException {
		while (true) {
			int type = in.readUnsignedByte();
			if (type == 1) {
				int vk = in.readUnsignedByte(), down = in.readUnsignedByte();
				in.readUnsignedByte();
				log("key " + vk + (down == 1 ? " down" : " up"));
			} else if (type == 2) {
				int buttons = in.readUnsignedByte();
				int x = in.readUnsignedByte() | in.readUnsignedByte() << 8, y = in.readUnsignedByte() | in.readUnsignedByte() << 8;
				log("mouse " + x + "," + y + " buttons " + buttons);
				// a pressed button paints the block under the pointer
				if (buttons != 0 && power && x < WIDTH && y < HEIGHT && !painted[y / 16][x / 16]) {
					painted[y / 16][x / 16] = true;
					c.block(x / 16 * 16, y / 16 * 16);
					c.frameEnd();
				}
			} else {
				throw new IOException("unknown KVM packet " + type);
			}
		}
	}

	private void commands(DataInputStream in, Console c) throws IOException {
		byte[] p = new byte[4];
		while (true) {
			in.readFully(p);
			if (p[0] == 0 && p[1] == 0 && p[3] == 0 && p[2] >= 0 && p[2] <= 3) {
				String[] names = { "momentary press", "press and hold", "cold boot", "reset" };
				log("power command: " + names[p[2]]);
				if (p[2] == 0)
					setPower(!power);
				else if (p[2] == 1)
					setPower(false);
				else {
					setPower(false);
					setPower(true);
				}
			} else if (p[0] == 4 || p[0] == 3) {
				log("answer " + (p[0] == 4 ? "yes" : "no"));
			} else if (p[0] == 2 || p[0] == 1) {
				byte[] url = new byte[256];
				in.readFully(url);
				media = new String(url, StandardCharsets.UTF_8).trim();
				log("mount " + media);
			} else if (p[0] == 6 || p[0] == 5) {
				log("unmount " + media);
				media = "";
			} else {
				log("unknown command " + p[0]);
			}
		}
	}

	/** A channel's socket, and the cipher for what the server sends after a version-2 handshake. */
	private static class Channel {
		final Socket socket;
		final OutputStream out;
		Cipher cipher;
		String token;

		Channel(Socket s) throws IOException {
			socket = s;
			out = s.getOutputStream();
		}

		synchronized void send(byte[] b) {
			try {
				out.write(cipher == null ? b : cipher.update(b));
				out.flush();
			} catch (IOException e) {
				// the client went away; its reading thread ends the channel
			}
		}
	}

	/** The console of one client: its KVM channel and, once open, its command channel. */
	private class Console {
		final Channel kvm;
		volatile Channel cmd;

		Console(Channel kvm) {
			this.kvm = kvm;
		}

		void close() throws IOException {
			kvm.socket.close();
			if (cmd != null)
				cmd.socket.close();
		}

		/** A command-channel packet: the 12-byte header, the body and an optional notice block. */
		void command(int type, byte[] body, byte[] notice) {
			Channel ch = cmd;
			if (ch == null)
				return;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(type);
			b.write(new byte[3], 0, 3);
			b.write(body.length);
			b.write(new byte[7], 0, 7);
			b.write(body, 0, body.length);
			if (notice != null)
				b.write(notice, 0, notice.length);
			ch.send(b.toByteArray());
		}

		void status() {
			command(3, new byte[] { (byte) (power ? 1 : 0) }, null);
			command(4, new byte[] { (byte) health }, null);
		}

		int pixel(int x, int y) {
			if (painted[y / 16][x / 16])
				return 0x7FFF;
			return (x * 32 / WIDTH) << 10 | (y * 32 / HEIGHT) << 5 | 12;
		}

		/** The whole screen; a server that is off sends none. */
		void screen() {
			if (!power)
				return;
			kvm.send(new byte[] { 1, (byte) WIDTH, (byte) (WIDTH >> 8), (byte) HEIGHT, (byte) (HEIGHT >> 8) });
			for (int y = 0; y < HEIGHT; y += 16)
				for (int x = 0; x < WIDTH; x += 16)
					block(x, y);
			frameEnd();
		}

		/** A block of new colours: a 0 bit and 15 bits of RGB 5:5:5 for each pixel. */
		void block(int x, int y) {
			byte[] b = new byte[5 + 512];
			b[0] = 2;
			b[1] = (byte) x;
			b[2] = (byte) (x >> 8);
			b[3] = (byte) y;
			b[4] = (byte) (y >> 8);
			for (int p = 0; p < 256; p++) {
				int v = pixel(x + p % 16, y + p / 16);
				for (int bit = 1; bit < 16; bit++) // bit 0 is the 0 flag
					if ((v >> (15 - bit) & 1) != 0)
						b[5 + (p * 16 + bit) / 8] |= 0x80 >> ((p * 16 + bit) % 8);
			}
			kvm.send(b);
		}

		void frameEnd() {
			kvm.send(new byte[] { 3 });
		}
	}
}

/*
 * Stand-in for the Ixdevik storage box, the network device this app is the client of. It keeps users, each with
 * the folders and files of group 0 (finish ids, deletions, events), groups shared by some users, each with its own
 * folders and files, and file contents by SHA-1, in memory, and serves:
 *   TCP  port      the version protocol and the storage protocol, told apart by package type (BoxConnection);
 *   HTTP port + 2  the web service: xsrf token, login, events, previews;
 *   UDP  port      the discovery answer to {"op":"svr_info"}, sent back to the sender's address and port,
 *                  with the box's domain (localhost unless given).
 * Start: BoxServer PORT [DOMAIN] USER:PASSWORD...
 */
package cn.ixdevik.stubs;

import static cn.ixdevik.protocol.ErrorCode.ErrCode.*;

import cn.ixdevik.protocol.Version.*;

import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BoxServer {
	static class Node {
		long id, parent, action, ctime, size, finish;
		int vercode;
		String name;
		boolean dir, deleted;
		ByteString hash, shash;
		Tree tree; // the group it is in
		long root; // a member's entry for the root folder of this shared group, else 0
	}

	/** The folders and files of a group, with its finish ids and events: a user's own (group 0) or a shared one. */
	static class Tree {
		long group, finish, next = 1;
		final Map<Long, Node> nodes = new LinkedHashMap<Long, Node>();
		final List<String> events = new ArrayList<String>(); // newest first, as JSON
	}

	static class User extends Tree {
		String name, password;
		long uid;
	}

	/** A group shared by its members; its id 1 is kept for its root folder in their lists. */
	static class Group extends Tree {
		final Set<User> members = new HashSet<User>();
	}

	/** A file announced by CreateFile (id 0) or UpdateFile (its id) until its content is stored. */
	static class Upload extends Node {
		User user;
		byte[] data;
		int received;
	}

	final int port;
	private String domain = "localhost";
	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<Long, Group> groups = new LinkedHashMap<Long, Group>();
	final Map<ByteString, byte[]> contents = new HashMap<ByteString, byte[]>(); // by SHA-1
	final Map<Long, Upload> uploads = new HashMap<Long, Upload>(); // by action id
	final Map<ByteString, User> sessions = new HashMap<ByteString, User>(); // by client id + token
	final Map<String, User> webSessions = new HashMap<String, User>(); // by xsrf token, after login
	final Set<Socket> connections = new HashSet<Socket>();
	private final SecureRandom random = new SecureRandom();
	private long nextId = 1;
	private final ServerSocket tcp;
	private final HttpServer http;
	private final DatagramSocket udp;
	private final Thread tcpThread = new Thread(this::accept, "box-tcp");
	private final Thread udpThread = new Thread(this::discovery, "box-udp");

	private BoxServer(int port, String... accounts) throws IOException {
		this.port = port;
		for (String account : accounts) {
			if (account.indexOf(':') < 0) {
				domain = account;
				continue;
			}
			User u = new User();
			u.name = account.substring(0, account.indexOf(':'));
			u.password = account.substring(account.indexOf(':') + 1);
			u.uid = 10000 + users.size();
			add(u, true, 0, "Public", nextId++);
			users.put(u.name, u);
		}
		tcp = new ServerSocket(port);
		http = HttpServer.create(new InetSocketAddress(port + 2), 0);
		http.createContext("/", this::web);
		udp = new DatagramSocket(port);
	}

	public static BoxServer start(int port, String... users) throws IOException {
		BoxServer box = new BoxServer(port, users);
		box.tcpThread.start();
		box.udpThread.start();
		box.http.start();
		return box;
	}

	/** Closes everything and waits for the listening threads, so that the ports are free on return. */
	public void stop() throws IOException, InterruptedException {
		http.stop(0);
		udp.close();
		tcp.close();
		udpThread.join();
		tcpThread.join();
		synchronized (this) {
			for (Socket s : connections) s.close();
		}
	}

	public static void main(String[] args) throws IOException {
		BoxServer box = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Box for " + box.users.keySet() + " listening on TCP " + box.port + ", HTTP "
				+ (box.port + 2) + ", UDP " + box.port);
	}

	// changes made on the box itself, for tests

	public synchronized long createDirectory(String user, long parent, String name) {
		return createDirectory(user, 0, parent, name);
	}

	/** A folder made by the user in a group of theirs, 0 being their own. */
	public synchronized long createDirectory(String user, long group, long parent, String name) {
		User u = users.get(user);
		return event(u, add(tree(u, group), true, parent, name, nextId++), 1).id;
	}

	public synchronized long createFile(String user, long parent, String name, byte[] data) {
		return createFile(user, 0, parent, name, data);
	}

	/** A file stored by the user in a group of theirs, 0 being their own. */
	public synchronized long createFile(String user, long group, long parent, String name, byte[] data) {
		ByteString hash = ByteString.copyFrom(digest("SHA-1", data));
		contents.put(hash, data);
		User u = users.get(user);
		return store(upload(u, tree(u, group), 0, parent, name, data.length, hash, sampleHash(data), nextId++)).id;
	}

	/** A group shared by these users, whose lists carry its root folder under its name; returns the group id. */
	public synchronized long createGroup(String name, String... members) {
		Group g = new Group();
		g.group = nextId++;
		g.next = 2;
		groups.put(g.group, g);
		for (String member : members) {
			User u = users.get(member);
			g.members.add(u);
			add(u, true, -1, name, nextId++).root = g.group;
		}
		return g.group;
	}

	public synchronized boolean rename(String user, String name, String newName) {
		return rename(users.get(user), named(user, name), newName);
	}

	public synchronized boolean delete(String user, String name) {
		return delete(users.get(user), named(user, name));
	}

	/** The id of the folder or file of that name, 0 if none. */
	public synchronized long find(String user, String name) {
		return named(user, name) == null ? 0 : named(user, name).id;
	}

	/** The stored bytes of the file of that name. */
	public synchronized byte[] read(String user, String name) {
		return contents.get(named(user, name).hash);
	}

	private Node named(String user, String name) {
		for (Node n : users.get(user).nodes.values())
			if (!n.deleted && n.name.equals(name)) return n;
		return null;
	}

	// the tree

	private Node add(Tree t, boolean dir, long parent, String name, long action) {
		Node n = new Node();
		n.id = t.next++;
		n.tree = t;
		n.dir = dir;
		n.parent = parent;
		n.name = name;
		n.action = action;
		n.ctime = System.currentTimeMillis() / 1000;
		n.finish = ++t.finish;
		t.nodes.put(n.id, n);
		return n;
	}

	/** The user's own tree, then those of the groups shared with the user. */
	private List<Tree> trees(User u) {
		List<Tree> trees = new ArrayList<Tree>();
		trees.add(u);
		for (Group g : groups.values())
			if (g.members.contains(u)) trees.add(g);
		return trees;
	}

	/** The tree of that group of the user's, else null. */
	private Tree tree(User u, long group) {
		for (Tree t : trees(u))
			if (t.group == group) return t;
		return null;
	}

	/** A live folder (dir) or file of that group of the user's, else null. */
	private Node node(User u, long id, long group, boolean dir) {
		Tree t = tree(u, group);
		Node n = t == null ? null : t.nodes.get(id);
		return n == null || n.deleted || n.dir != dir || n.root != 0 ? null : n;
	}

	private boolean isDir(User u, long id, long group) {
		return id == 0 && tree(u, group) != null || node(u, id, group, true) != null;
	}

	private boolean rename(User u, Node n, String name) {
		if (n == null) return false;
		n.name = name;
		n.finish = ++n.tree.finish;
		event(u, n, n.dir ? 5 : 11);
		return true;
	}

	private boolean move(User u, Node n, long parent, long group) {
		if (n == null || n.tree != tree(u, group) || !isDir(u, parent, group)) return false;
		n.parent = parent;
		n.finish = ++n.tree.finish;
		event(u, n, n.dir ? 3 : 8);
		return true;
	}

	private boolean delete(User u, Node n) {
		if (n == null) return false;
		event(u, n, n.dir ? 4 : 10);
		deleteTree(n);
		return true;
	}

	private void deleteTree(Node n) {
		n.deleted = true;
		n.finish = ++n.tree.finish;
		for (Node c : n.tree.nodes.values())
			if (n.dir && !c.deleted && c.parent == n.id) deleteTree(c);
	}

	private static Upload upload(User u, Tree t, long file, long parent, String name, long size, ByteString hash,
			ByteString shash, long action) {
		Upload up = new Upload();
		up.user = u;
		up.tree = t;
		up.id = file;
		up.parent = parent;
		up.name = name;
		up.size = size;
		up.hash = hash;
		up.shash = shash;
		up.action = action;
		return up;
	}

	/** Makes the content the new file, or the next version of the file. */
	private Node store(Upload up) {
		Node n = up.id == 0 ? add(up.tree, false, up.parent, up.name, up.action) : up.tree.nodes.get(up.id);
		n.vercode++;
		n.size = up.size;
		n.hash = up.hash;
		n.shash = up.shash;
		n.action = up.action;
		n.finish = ++n.tree.finish;
		return event(up.user, n, up.id == 0 ? 6 : 7);
	}

	/** CreateFile / UpdateFile: the file at once when its content is stored, else a pending upload (null). */
	private Node prepare(Upload up) {
		if (contents.containsKey(up.hash)) return store(up);
		Upload old = uploads.get(up.action);
		if (old == null || !old.hash.equals(up.hash)) uploads.put(up.action, up);
		return null;
	}

	private Node event(User u, Node n, int code) {
		n.tree.events.add(0, "{\"type\":" + (n.dir ? 1 : 0) + ",\"option_code\":" + code + ",\"target\":"
				+ quote(n.name) + ",\"time\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
				+ "\",\"user\":" + quote(u.name) + ",\"groupid\":" + n.tree.group + ","
				+ (n.dir ? "\"dirid\":" + n.id
				: "\"fileid\":" + n.id + ",\"hash\":\"" + hex(n.hash.toByteArray()) + "\"") + "}");
		return n;
	}

	static DirectoryInfo dirInfo(Node n) {
		DirectoryInfo.Builder b = DirectoryInfo.newBuilder().setDirid(n.id).setParentDirid(n.parent)
				.setGroupId(n.tree.group).setDirName(n.name).setFinishId(n.finish).setActionid(n.action)
				.setCreateTime(n.ctime);
		// a group's root folder: its id 1, in none of the group's folders
		return (n.root == 0 ? b : b.setDirid(1).setGroupId(n.root).setGroupRoot(1)).build();
	}

	static FileInfo fileInfo(Node n) {
		return FileInfo.newBuilder().setFileid(n.id).setPdirid(n.parent).setGroupId(n.tree.group)
				.setVercode(n.vercode).setFileName(n.name).setSize(n.size).setFinishId(n.finish)
				.setActionid(n.action).setCreateTime(n.ctime).setHash(n.hash).setSampleHash(n.shash).build();
	}

	// TCP: a thread per connection

	private void accept() {
		try {
			while (true) {
				Socket s = tcp.accept();
				synchronized (this) {
					connections.add(s);
				}
				new Thread(new BoxConnection(this, s), "box-connection").start();
			}
		} catch (IOException e) {
			// stopped
		}
	}

	synchronized void closed(Socket s) {
		connections.remove(s);
	}

	/** Answers a version protocol request; the connection's user is null until AuthenReq succeeds. */
	synchronized byte[] version(BoxConnection c, PackageType type, byte[] b) throws IOException {
		User u = c.user;
		if (type == PackageType.PKG_CLIENT_INFO) {
			return ReplyClientInfo.newBuilder().setAllow(true).build().toByteArray();
		} else if (type == PackageType.PKG_ALLOC_CLIENT_ID) {
			return ReplyClientId.newBuilder().setClientId(ByteString.copyFrom(random(16))).build().toByteArray();
		} else if (type == PackageType.PKG_ALLOC_UNIQUE_ID) {
			UniqueIds.Builder r = UniqueIds.newBuilder();
			for (int i = AllocUniqueId.parseFrom(b).getNumber(); i > 0; i--) r.addIds(nextId++);
			return r.build().toByteArray();
		} else if (type == PackageType.PKG_AUTH_REQ) {
			AuthenReq q = AuthenReq.parseFrom(b);
			ReplyAuthenReq.Builder r = ReplyAuthenReq.newBuilder();
			u = users.get(q.getUsername());
			if (u == null) return r.setErrCode(ERR_USER_NOT_EXISTS).build().toByteArray();
			byte[] pwdHash = digest("SHA-256", (u.name + '|' + u.password).getBytes("UTF-8"));
			if (!q.getPwdHash().equals(ByteString.copyFrom(pwdHash)))
				return r.setErrCode(ERR_PWD_ERROR).build().toByteArray();
			ByteString token = ByteString.copyFrom(random(16));
			sessions.put(q.getClientId().concat(token), u);
			c.user = u;
			return r.setIsOk(true).setUid(u.uid).setToken(token).setWebToken(hex(random(16))).build().toByteArray();
		} else if (u == null) {
			throw new IOException("not signed in");
		}
		switch (type) {
			case PKG_GET_FULL_LIST_V2: {
				ReplyGetFullList_v2.Builder r = ReplyGetFullList_v2.newBuilder().setIsOk(true).setIsOver(true);
				for (Tree t : trees(u))
					for (Node n : t.nodes.values())
						if (n.dir && !n.deleted) r.addDirs(dirInfo(n));
						else if (!n.deleted) r.addFiles(fileInfo(n));
				return r.build().toByteArray();
			}
			case PKG_GET_UPDATE_LIST_V2: {
				ReplyGetUpdateList_v2.Builder r = ReplyGetUpdateList_v2.newBuilder().setIsOk(true).setIsOver(true);
				for (GroupUpdateList g : GetUpdateList_v2.parseFrom(b).getGroupListList())
					for (Tree t : trees(u))
						for (Node n : t.nodes.values())
							if (t.group != g.getGroupId() || n.finish <= g.getLastFinishId()) continue;
							else if (n.dir && n.deleted) r.addDeletedDirs(dirInfo(n));
							else if (n.dir) r.addDirs(dirInfo(n));
							else if (n.deleted) r.addDeletedFiles(fileInfo(n));
							else r.addFiles(fileInfo(n));
				return r.build().toByteArray();
			}
			case PKG_CREATE_DIRECTORY: {
				CreateDirectory q = CreateDirectory.parseFrom(b);
				ReplyCreateDirectory.Builder r = ReplyCreateDirectory.newBuilder();
				if (!isDir(u, q.getParentDirid(), q.getGroupId()))
					return r.setErrCode(ERR_PARENT_DIR_NOT_EXISTS).build().toByteArray();
				Node n = event(u, add(tree(u, q.getGroupId()), true, q.getParentDirid(), q.getDirName(),
						q.getActionid()), 1);
				return r.setIsOk(true).setDir(dirInfo(n)).build().toByteArray();
			}
			case PKG_CREATE_FILE: {
				CreateFile q = CreateFile.parseFrom(b);
				ReplyCreateFile.Builder r = ReplyCreateFile.newBuilder();
				if (!isDir(u, q.getPdirid(), q.getGroupId()))
					return r.setErrCode(ERR_PARENT_DIR_NOT_EXISTS).build().toByteArray();
				Node n = prepare(upload(u, tree(u, q.getGroupId()), 0, q.getPdirid(), q.getFileName(), q.getSize(),
						q.getHash(), q.getSampleHash(), q.getActionid()));
				return (n == null ? r : r.setIsFileExists(true).setFileInfo(fileInfo(n))).setIsOk(true).build()
						.toByteArray();
			}
			case PKG_UPDATE_FILE: {
				UpdateFile q = UpdateFile.parseFrom(b);
				ReplyUpdateFile.Builder r = ReplyUpdateFile.newBuilder();
				Node f = node(u, q.getFileid(), q.getGroupId(), false);
				if (f == null) return r.setErrCode(ERR_NO_FILE).build().toByteArray();
				Node n = prepare(upload(u, f.tree, f.id, f.parent, f.name, q.getSize(), q.getHash(),
						q.getSampleHash(), q.getActionid()));
				return (n == null ? r : r.setIsFileExists(true).setFileInfo(fileInfo(n))).setIsOk(true).build()
						.toByteArray();
			}
			case PKG_FINISH_UPLOAD_FILE: {
				Upload up = uploads.get(FinishUploadFile.parseFrom(b).getActionid());
				boolean ok = up != null && up.user == u;
				ReplyFinishUploadFile.Builder r = ReplyFinishUploadFile.newBuilder().setIsOk(ok);
				if (ok && contents.containsKey(up.hash))
					r.setFinished(true).setInfo(fileInfo(store(uploads.remove(up.action))));
				return r.build().toByteArray();
			}
			case PKG_RENAME_FILE: {
				RenameFile q = RenameFile.parseFrom(b);
				Node n = node(u, q.getFileid(), q.getGroupId(), false);
				return ReplyRenameFile.newBuilder().setSuccess(rename(u, n, q.getNewName())).build().toByteArray();
			}
			case PKG_RENAME_DIRECTORY: {
				RenameDirectory q = RenameDirectory.parseFrom(b);
				Node n = node(u, q.getDirid(), q.getGroupId(), true);
				return ReplyRenameDirectory.newBuilder().setSuccess(rename(u, n, q.getNewName())).build().toByteArray();
			}
			case PKG_MOVE_FILE: {
				MoveFile q = MoveFile.parseFrom(b);
				Node n = node(u, q.getFileid(), q.getGroupId(), false);
				return ReplyMoveFile.newBuilder().setIsOk(move(u, n, q.getNewPdirid(), q.getNewGroupid())).build()
						.toByteArray();
			}
			case PKG_MOVE_DIR: {
				MoveDir q = MoveDir.parseFrom(b);
				Node n = node(u, q.getDirid(), q.getGroupId(), true);
				return ReplyMoveDir.newBuilder().setIsOk(move(u, n, q.getNewPdirid(), q.getNewGroupid())).build()
						.toByteArray();
			}
			case PKG_DELETE_FILE: {
				DeleteFile q = DeleteFile.parseFrom(b);
				Node n = node(u, q.getFileid(), q.getGroupId(), false);
				return ReplyDeleteFile.newBuilder().setIsOk(true).setDeleted(delete(u, n)).build().toByteArray();
			}
			case PKG_DELETE_DIR: {
				DeleteDir q = DeleteDir.parseFrom(b);
				Node n = node(u, q.getDirid(), q.getGroupId(), true);
				return ReplyDeleteDir.newBuilder().setIsOk(true).setDeleted(delete(u, n)).build().toByteArray();
			}
			default:
				throw new IOException("unexpected package type " + type);
		}
	}

	// HTTP on port + 2; a session is the xsrf token, whose cookie and header must agree

	private synchronized void web(HttpExchange ex) throws IOException {
		Map<String, String> q = params(ex.getRequestURI().getRawQuery());
		ByteArrayOutputStream form = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) form.write(buf, 0, n);
		q.putAll(params(form.toString("UTF-8")));
		String path = ex.getRequestURI().getPath();
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		String xsrf = ex.getRequestHeaders().getFirst("X-XSRFToken");
		if (cookie == null || !Arrays.asList(cookie.split(";\\s*")).contains("_xsrf=" + xsrf)) xsrf = null;
		User u = webSessions.get(xsrf);
		String json = null;
		byte[] body = null;
		if (path.equals("/service/request_xsrf_token")) {
			ex.getResponseHeaders().add("Set-Cookie", "_xsrf=" + hex(random(16)) + "; Path=/");
			json = "{}";
		} else if (path.equals("/service/login") && xsrf != null) {
			u = users.get(q.get("username"));
			boolean valid = u != null && u.password.equals(q.get("password"));
			if (valid) webSessions.put(xsrf, u);
			json = "{\"isvalid\":" + (valid ? 1 : 0) + "}";
		} else if (path.equals("/service/getevent") && u != null) {
			Tree t = tree(u, Long.parseLong(q.get("groupid")));
			List<String> events = t != null ? t.events : new ArrayList<String>();
			json = "{\"begin\":0,\"end\":" + events.size() + ",\"total\":" + events.size() + ",\"events\":["
					+ String.join(",", events) + "]}";
		} else if (path.equals("/preview/getfile") && u != null) {
			Node n = node(u, Long.parseLong(q.get("fileid")), Long.parseLong(q.get("groupid")), false);
			body = n == null ? null : contents.get(n.hash);
		}
		if (json != null) body = json.getBytes("UTF-8");
		ex.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
		if (body != null) ex.getResponseBody().write(body);
		ex.close();
	}

	private static Map<String, String> params(String s) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		for (String p : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
			String[] kv = (p + "=").split("=", 3);
			m.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
		}
		return m;
	}

	// UDP discovery on port

	private void discovery() {
		try {
			byte[] buf = new byte[4096];
			while (true) {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				udp.receive(p);
				if (!new String(buf, 0, p.getLength(), "UTF-8").contains("\"svr_info\"")) continue;
				String ip;
				try (DatagramSocket route = new DatagramSocket()) {
					route.connect(p.getSocketAddress());
					ip = route.getLocalAddress().getHostAddress();
				}
				List<String> names = new ArrayList<String>();
				for (String name : users.keySet()) names.add(quote(name));
				byte[] answer = ("{\"serial_num\":\"IXBOX" + port + "\",\"port\":" + port + ",\"domain\":"
						+ quote(domain) + ",\"local_ipaddr\":\"" + ip + "\",\"user10\":[" + String.join(",", names)
						+ "]}").getBytes("UTF-8");
				udp.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
			}
		} catch (IOException e) {
			// stopped
		}
	}

	// helpers

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String hex(byte[] b) {
		return String.format("%0" + b.length * 2 + "x", new BigInteger(1, b));
	}

	private byte[] random(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return b;
	}

	static byte[] digest(String algorithm, byte[] b) {
		try {
			return MessageDigest.getInstance(algorithm).digest(b);
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** StorageHandler.getFastHash: SHA-1 of the whole file, or of its head, middle and tail beyond 64 KB. */
	static ByteString sampleHash(byte[] b) {
		byte[] s = b;
		if (b.length > 64 * 1024) {
			s = new byte[64 * 1024];
			System.arraycopy(b, 0, s, 0, 16 * 1024);
			System.arraycopy(b, 16 * 1024 + (b.length - 64 * 1024) / 3, s, 16 * 1024, 32 * 1024);
			System.arraycopy(b, b.length - 16 * 1024, s, 48 * 1024, 16 * 1024);
		}
		return ByteString.copyFrom(digest("SHA-1", s));
	}
}

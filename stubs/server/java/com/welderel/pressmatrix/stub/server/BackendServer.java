/*
 * Answers every request on both the HTTP and the HTTPS side through one handler, which logs the
 * request line, parses the query and sends GET and POST by path to their answers; any other method
 * gets 405, and any exception gets 500 with its text. Answers are built afresh from the data
 * folder on each request, since title.json and every edition.json are read again each time. The
 * only cache holds edition packages, keyed by folder path, newest modification time and total
 * size. Tokens made by register and login live in two maps that checkAuth, token and the profile's
 * URLs read. The HTTPS key pair sits in static fields, so every server in the JVM, and
 * trustCertificate, use the same key.
 */
package com.welderel.pressmatrix.stub.server;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.welderel.pressmatrix.android.util.io.EncryptionHelper;

/**
 * Stand-in for the publisher's backend server, for tests, the start command and manual runs. It serves
 * one title from a data folder (see the README: title.json, editions/&lt;id&gt;/edition.json, cover.png,
 * content/, preview/, files/, vouchers.txt, special_interests.json, sharing_templates.json,
 * advertising.json, poi/) on 127.0.0.1, over HTTP and, for the edition packages, HTTPS with a key made
 * by keytool at the first start. Users, redeemed vouchers, push tokens and payments live in memory only.
 * Nothing is ever sold: a priced edition stays unpaid until a test calls markPaid.
 */
public final class BackendServer {

	private static final Pattern EDITION_PATH = Pattern.compile("/editions/(\\d+)/(authorize|preview|purchase|purchase\\.html|cover\\.png)");
	private static final Pattern PACKAGE_PATH = Pattern.compile("/packages/(preview_)?(\\d+)\\.zip");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final String JSON_TYPE = "application/json; charset=utf-8";
	private static final String SERVER_PLACEHOLDER = "{server}";
	private static final long ZIP_ENTRY_TIME = 1577836800000L; // 2020-01-01, so a package's bytes stay the same
	private static final char[] KEY_PASSWORD = "stub-server".toCharArray();

	private static KeyStore sKeyStore;
	private static Certificate sCertificate;

	private final File mDataFolder;
	private HttpServer mHttpServer;
	private HttpsServer mHttpsServer;
	private ExecutorService mExecutor;

	private final Set<Long> mPaidEditions = ConcurrentHashMap.newKeySet();
	private final Map<String, String[]> mUsers = new LinkedHashMap<String, String[]>(); // email -> {password, token}
	private final Map<String, String> mTokens = new ConcurrentHashMap<String, String>(); // token -> email
	private final List<String> mRedeemedVouchers = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> mPushTokens = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());
	private final Map<String, byte[]> mPackages = new ConcurrentHashMap<String, byte[]>();
	private final SecureRandom mRandom = new SecureRandom();

	private BackendServer(File dataFolder) {
		mDataFolder = dataFolder;
	}

	/** Starts a server for the data folder on free ports of 127.0.0.1. */
	public static BackendServer start(File dataFolder) throws IOException {
		return start(dataFolder, 0, 0);
	}

	/** Starts a server for the data folder on the given ports of 127.0.0.1 (0: a free one). */
	public static BackendServer start(File dataFolder, int httpPort, int httpsPort) throws IOException {
		if (!new File(dataFolder, "title.json").isFile()) {
			throw new IOException("no title.json in " + dataFolder);
		}
		BackendServer server = new BackendServer(dataFolder);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		server.mExecutor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "stub-backend");
			thread.setDaemon(true);
			return thread;
		});
		server.mHttpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
		server.mHttpServer.createContext("/", server::handle);
		server.mHttpServer.setExecutor(server.mExecutor);
		server.mHttpsServer = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
		server.mHttpsServer.setHttpsConfigurator(new HttpsConfigurator(serverSslContext()));
		server.mHttpsServer.createContext("/", server::handle);
		server.mHttpsServer.setExecutor(server.mExecutor);
		server.mHttpServer.start();
		server.mHttpsServer.start();
		return server;
	}

	public void stop() {
		mHttpServer.stop(0);
		mHttpsServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** @return the base URL for the branding value server_address, e.g. "http://127.0.0.1:34567/". */
	public String getHttpUrl() {
		return "http://127.0.0.1:" + mHttpServer.getAddress().getPort() + "/";
	}

	/** @return the base URL of the HTTPS side (edition packages), ending with "/". */
	public String getHttpsUrl() {
		return "https://127.0.0.1:" + mHttpsServer.getAddress().getPort() + "/";
	}

	/** The billing stand-in: only a test's own call pays for an edition. */
	public void markPaid(long editionId) {
		mPaidEditions.add(editionId);
	}

	/** @return the e-mail addresses of the users registered so far. */
	public List<String> getRegisteredUsers() {
		synchronized (mUsers) {
			return new ArrayList<String>(mUsers.keySet());
		}
	}

	/** @return the voucher codes redeemed so far. */
	public List<String> getRedeemedVouchers() {
		return new ArrayList<String>(mRedeemedVouchers);
	}

	/** @return the push registration ids posted so far. */
	public List<String> getPushTokens() {
		return new ArrayList<String>(mPushTokens);
	}

	/** @return every request so far as "METHOD path[?query]", in order. */
	public List<String> getRequests() {
		return new ArrayList<String>(mRequests);
	}

	/**
	 * Makes this JVM's HttpsURLConnection trust the servers' key (and only it). For tests and the start
	 * command; never called by app code.
	 */
	public static synchronized void trustCertificate() throws IOException {
		try {
			serverSslContext();
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			trusted.load(null, null);
			trusted.setCertificateEntry("stub-server", sCertificate);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trusted);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), null);
			HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Runs the server alone: {@code BackendServer <data folder> [http port] [https port]}.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: BackendServer <data folder> [http port] [https port]");
			System.exit(2);
		}
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : 0;
		final BackendServer server = start(new File(args[0]), httpPort, httpsPort);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("Serving " + new File(args[0]).getAbsolutePath());
		System.out.println("server_address: " + server.getHttpUrl());
		System.out.println("packages over:  " + server.getHttpsUrl());
		System.out.println("Stop with Ctrl-C.");
		Thread.currentThread().join();
	}

	/* ---------------------------------------------------------------- requests */

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getRawPath();
		String query = exchange.getRequestURI().getRawQuery();
		mRequests.add(method + " " + path + (query != null ? "?" + query : ""));
		try {
			Map<String, String> params = parseQuery(query);
			if (method.equals("GET")) {
				handleGet(exchange, path, params);
			} else if (method.equals("POST")) {
				handlePost(exchange, path, readBody(exchange));
			} else {
				send(exchange, 405, "text/plain", "method not allowed");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e));
		} finally {
			exchange.close();
		}
	}

	private void handleGet(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		Matcher m;
		if (path.endsWith("/editions.json")) {
			sendProfile(exchange, path, params);
		} else if (path.equals("/archive.json")) {
			if (checkAuth(exchange, params)) {
				Map<String, Object> titleMeta = new LinkedHashMap<String, Object>();
				titleMeta.put("editions", editionList(true, token(params)));
				send(exchange, 200, JSON_TYPE, Json.write(Collections.singletonMap("title_meta", titleMeta)));
			}
		} else if ((m = EDITION_PATH.matcher(path)).matches()) {
			Map<String, Object> edition = readEdition(Long.parseLong(m.group(1)));
			if (edition == null) {
				send(exchange, 404, "text/plain", "no such edition");
			} else if (m.group(2).equals("cover.png")) {
				sendFile(exchange, new File(editionFolder(edition), "cover.png"), "image/png");
			} else if (m.group(2).equals("purchase.html")) {
				send(exchange, 200, "text/html; charset=utf-8", purchasePage(edition));
			} else if (checkAuth(exchange, params)) {
				sendEditionUrl(exchange, edition, m.group(2));
			}
		} else if ((m = PACKAGE_PATH.matcher(path)).matches()) {
			sendPackage(exchange, Long.parseLong(m.group(2)), m.group(1) != null);
		} else if (path.startsWith("/files/") && !path.contains("..")) {
			File file = new File(new File(mDataFolder, "files"), URLDecoder.decode(path.substring(7), "UTF-8"));
			sendFile(exchange, file, file.getName().endsWith(".png") ? "image/png" : "application/octet-stream");
		} else if (path.equals("/special_interests.json") || path.equals("/sharing_templates.json")
				|| path.equals("/advertising.json")) {
			File file = new File(mDataFolder, path.substring(1));
			if (file.isFile()) {
				send(exchange, 200, JSON_TYPE, readText(file).replace(SERVER_PLACEHOLDER, getHttpUrl()));
			} else {
				send(exchange, 404, "text/plain", "not found");
			}
		} else if (path.equals("/poi.zip") && hasPoi()) {
			sendBytes(exchange, poiPackage(), "application/zip");
		} else {
			send(exchange, 404, "text/plain", "not found");
		}
	}

	private void handlePost(HttpExchange exchange, String path, String body) throws IOException {
		if (path.equals("/mobile/auth")) {
			register(exchange, body);
		} else if (path.equals("/mobile/auth/login")) {
			login(exchange, body);
		} else if (path.equals("/push_tokens")) {
			recordPushToken(exchange, body);
		} else {
			// {server_address}{auth_token}{server_voucher_path}
			String[] segments = path.substring(1).split("/", 2);
			if (segments.length == 2 && mTokens.containsKey(segments[0])) {
				redeemVoucher(exchange, body);
			} else if (segments.length == 2 && segments[0].length() > 0) {
				send(exchange, 401, JSON_TYPE, Json.write(Collections.singletonMap("error", "unknown auth token")) + "\n");
			} else {
				send(exchange, 404, "text/plain", "not found");
			}
		}
	}

	/* ---------------------------------------------------------------- profile, archive, editions */

	/**
	 * The profile as ParseProfileTask reads it: always gzipped (the task gunzips every body), with an
	 * ETag, and 304 when IF_NONE_MATCH names the current one.
	 */
	private void sendProfile(HttpExchange exchange, String path, Map<String, String> params) throws IOException {
		Map<String, Object> title = readTitle();
		String token = params.get("auth_token");
		if (token != null && token.length() > 0 && !mTokens.containsKey(token)) {
			sendGzip(exchange, 401, null, Json.write(Collections.singletonMap("error", "unknown auth token")));
			return;
		}
		token = token(params);
		Map<String, Object> titleMeta = new LinkedHashMap<String, Object>();
		titleMeta.put("title_text", title.getOrDefault("title_text", ""));
		titleMeta.put("icon", fileUrl((String) title.get("icon")));
		titleMeta.put("settings", Collections.singletonMap("hotzones_icon", fileUrl((String) title.get("hotzones_icon"))));
		List<Object> archived = editionList(true, token);
		titleMeta.put("archive_url", archived.isEmpty() ? "" : getHttpUrl() + "archive.json" + tokenQuery(token));
		titleMeta.put("editions", editionList(false, token));
		titleMeta.put("categories", categories(title));
		File advertising = new File(mDataFolder, "advertising.json");
		if (advertising.isFile()) {
			titleMeta.put("advertising", timestamped(getHttpUrl() + "advertising.json", String.valueOf(advertising.lastModified() / 1000)));
		}
		File interests = new File(mDataFolder, "special_interests.json");
		if (interests.isFile()) {
			titleMeta.put("special_interests", timestamped(getHttpUrl() + "special_interests.json", interests.lastModified() / 1000));
		}
		File sharing = new File(mDataFolder, "sharing_templates.json");
		if (sharing.isFile()) {
			titleMeta.put("sharing_templates", timestamped(getHttpUrl() + "sharing_templates.json", sharing.lastModified() / 1000));
		}
		if (hasPoi()) {
			titleMeta.put("poi", timestamped(getHttpUrl() + "poi.zip", String.valueOf(latestModified(new File(mDataFolder, "poi")) / 1000)));
		}
		Map<String, Object> root = new LinkedHashMap<String, Object>();
		root.put("authorization_required", Boolean.TRUE.equals(title.get("authorization_required")));
		root.put("title_meta", titleMeta);
		String json = Json.write(root);
		String etag = "\"" + md5(json.getBytes(StandardCharsets.UTF_8)) + "\"";
		String ifNoneMatch = exchange.getRequestHeaders().getFirst("IF_NONE_MATCH");
		if (ifNoneMatch == null) {
			ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
		}
		if (etag.equals(ifNoneMatch)) {
			exchange.getResponseHeaders().set("ETag", etag);
			exchange.sendResponseHeaders(304, -1);
			return;
		}
		sendGzip(exchange, 200, etag, json);
	}

	private List<Object> editionList(boolean archived, String token) throws IOException {
		List<Object> list = new ArrayList<Object>();
		for (Map<String, Object> edition : readEditions()) {
			if (Boolean.TRUE.equals(edition.get("archive")) == archived) {
				list.add(Collections.singletonMap("edition", editionJson(edition, token)));
			}
		}
		return list;
	}

	private Map<String, Object> editionJson(Map<String, Object> edition, String token) throws IOException {
		long id = id(edition);
		String base = getHttpUrl() + "editions/" + id + "/";
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("id", id);
		json.put("token", edition.getOrDefault("token", ""));
		json.put("title", edition.getOrDefault("title", ""));
		json.put("version", ((Number) edition.getOrDefault("version", 1.0)).doubleValue());
		json.put("published_at", edition.getOrDefault("published_at", 0L));
		json.put("price", edition.getOrDefault("price", 0L));
		json.put("currency", edition.getOrDefault("currency", "EUR"));
		json.put("authorize_url", base + "authorize" + tokenQuery(token));
		json.put("purchase_url", base + "purchase" + tokenQuery(token));
		json.put("preview_url", new File(editionFolder(edition), "preview").isDirectory() ? base + "preview" + tokenQuery(token) : "");
		json.put("cover_url", base + "cover.png");
		json.put("preview", edition.getOrDefault("preview", ""));
		json.put("category_id", String.valueOf(edition.getOrDefault("category_id", "")));
		json.put("archive", Boolean.TRUE.equals(edition.get("archive")));
		json.put("filesize", (long) editionPackage(edition, false).length);
		return json;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> categories(Map<String, Object> title) {
		Map<String, Object> categories = (Map<String, Object>) title.get("categories");
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		if (categories == null) {
			return json;
		}
		Map<String, Object> meta = (Map<String, Object>) categories.getOrDefault("meta", Collections.emptyMap());
		Map<String, Object> metaJson = new LinkedHashMap<String, Object>();
		metaJson.put("name", meta.getOrDefault("name", ""));
		metaJson.put("cover", fileUrl((String) meta.get("cover")));
		metaJson.put("weight", meta.getOrDefault("weight", 0L));
		json.put("meta", metaJson);
		List<Object> data = new ArrayList<Object>();
		for (Object item : (List<Object>) categories.getOrDefault("data", Collections.emptyList())) {
			Map<String, Object> category = (Map<String, Object>) item;
			Map<String, Object> categoryJson = new LinkedHashMap<String, Object>();
			categoryJson.put("id", String.valueOf(category.get("id")));
			categoryJson.put("name", category.getOrDefault("name", ""));
			categoryJson.put("cover", fileUrl((String) category.get("cover")));
			categoryJson.put("weight", category.getOrDefault("weight", 0L));
			data.add(Collections.singletonMap("category", categoryJson));
		}
		json.put("data", data);
		return json;
	}

	/**
	 * Answers authorize, preview and purchase with {"url": "..."}, or {"url": null} where the edition
	 * gives none: an unpaid priced edition, or an edition without a preview.
	 */
	private void sendEditionUrl(HttpExchange exchange, Map<String, Object> edition, String kind) throws IOException {
		long id = id(edition);
		String url = null;
		if (kind.equals("authorize")) {
			if (isEntitled(edition)) {
				url = getHttpsUrl() + "packages/" + id + ".zip";
			}
		} else if (kind.equals("preview")) {
			if (new File(editionFolder(edition), "preview").isDirectory()) {
				url = getHttpsUrl() + "packages/preview_" + id + ".zip";
			}
		} else {
			url = getHttpUrl() + "editions/" + id + "/purchase.html";
		}
		send(exchange, 200, JSON_TYPE, Json.write(Collections.singletonMap("url", url)));
	}

	private boolean isEntitled(Map<String, Object> edition) {
		long id = id(edition);
		return ((Number) edition.getOrDefault("price", 0L)).longValue() == 0 || mPaidEditions.contains(id);
	}

	private String purchasePage(Map<String, Object> edition) {
		long price = ((Number) edition.getOrDefault("price", 0L)).longValue();
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Purchase</title></head><body>"
				+ "<h1>" + html(String.valueOf(edition.getOrDefault("title", ""))) + "</h1>"
				+ "<p>Price: " + String.format("%d.%02d", price / 100, price % 100) + " "
				+ html(String.valueOf(edition.getOrDefault("currency", ""))) + "</p>"
				+ "<p>This is the test server's purchase page: it sells nothing. The edition stays unpaid"
				+ " until a test marks it paid.</p></body></html>\n";
	}

	/**
	 * Sends a package over HTTPS (a priced edition only once it is paid), honouring a Range header so an
	 * interrupted download can resume; the bytes of a package stay the same while its files do.
	 */
	private void sendPackage(HttpExchange exchange, long id, boolean preview) throws IOException {
		Map<String, Object> edition = readEdition(id);
		if (edition == null || (preview && !new File(editionFolder(edition), "preview").isDirectory())) {
			send(exchange, 404, "text/plain", "no such package");
			return;
		}
		if (!preview && !isEntitled(edition)) {
			send(exchange, 403, "text/plain", "edition not paid");
			return;
		}
		sendBytes(exchange, editionPackage(edition, preview), "application/zip");
	}

	private void sendBytes(HttpExchange exchange, byte[] data, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range != null ? RANGE.matcher(range.trim()) : null;
		if (m == null || !m.matches()) {
			exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
			write(exchange, data, 0, data.length);
			return;
		}
		long start = Long.parseLong(m.group(1));
		long end = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
		if (start >= data.length || end < start) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			exchange.sendResponseHeaders(416, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
		exchange.sendResponseHeaders(206, end - start + 1);
		write(exchange, data, (int) start, (int) (end - start + 1));
	}

	/**
	 * The edition package: a zip of content/ (or preview/) in which every file but emag.db, *.mp4 and
	 * *.mp3 is scrambled as EncryptionHelper reads it. Kept while the folder's files stay unchanged.
	 */
	private byte[] editionPackage(Map<String, Object> edition, boolean preview) throws IOException {
		File folder = new File(editionFolder(edition), preview ? "preview" : "content");
		String key = folder.getAbsolutePath() + ":" + latestModified(folder) + ":" + totalLength(folder);
		byte[] data = mPackages.get(key);
		if (data == null) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(bytes);
			addToZip(zip, folder, "", true);
			zip.close();
			data = bytes.toByteArray();
			mPackages.put(key, data);
		}
		return data;
	}

	/** The POI package: a zip holding the folder poi/ as it is (not scrambled). */
	private byte[] poiPackage() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		ZipEntry folderEntry = new ZipEntry("poi/");
		folderEntry.setTime(ZIP_ENTRY_TIME);
		zip.putNextEntry(folderEntry);
		zip.closeEntry();
		addToZip(zip, new File(mDataFolder, "poi"), "poi/", false);
		zip.close();
		return bytes.toByteArray();
	}

	private void addToZip(ZipOutputStream zip, File folder, String prefix, boolean scramble) throws IOException {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			String name = prefix + file.getName();
			if (file.isDirectory()) {
				ZipEntry entry = new ZipEntry(name + "/");
				entry.setTime(ZIP_ENTRY_TIME);
				zip.putNextEntry(entry);
				zip.closeEntry();
				addToZip(zip, file, name + "/", scramble);
			} else {
				byte[] data = Files.readAllBytes(file.toPath());
				if (scramble && !name.equals("emag.db") && !name.endsWith(".mp4") && !name.endsWith(".mp3")) {
					data = EncryptionHelper.decryptByteArray(data);
				}
				ZipEntry entry = new ZipEntry(name);
				entry.setTime(ZIP_ENTRY_TIME);
				zip.putNextEntry(entry);
				zip.write(data);
				zip.closeEntry();
			}
		}
	}

	private boolean hasPoi() {
		File[] files = new File(mDataFolder, "poi").listFiles();
		return files != null && files.length > 0;
	}

	/* ---------------------------------------------------------------- users, vouchers, push tokens */

	/** mobile/auth: registers a new e-mail address (the answer's first line is JSON). */
	@SuppressWarnings("unchecked")
	private void register(HttpExchange exchange, String body) throws IOException {
		Map<String, Object> user = (Map<String, Object>) Json.parseObject(body).get("mobile_user");
		String email = user == null ? null : (String) user.get("email");
		String password = user == null ? null : (String) user.get("password");
		Map<String, Object> errors = new LinkedHashMap<String, Object>();
		if (email == null || !email.contains("@")) {
			errors.put("email", Collections.singletonList("is invalid"));
		}
		if (password == null || password.isEmpty()) {
			errors.put("password", Collections.singletonList("can't be blank"));
		} else if (!password.equals(user.get("password_confirmation"))) {
			errors.put("password_confirmation", Collections.singletonList("doesn't match password"));
		}
		synchronized (mUsers) {
			if (email != null && mUsers.containsKey(email)) {
				errors.put("email", Collections.singletonList("has already been taken"));
			}
			if (!errors.isEmpty()) {
				send(exchange, 422, JSON_TYPE, Json.write(Collections.singletonMap("errors", errors)) + "\n");
				return;
			}
			String token = newToken();
			mUsers.put(email, new String[] { password, token });
			mTokens.put(token, email);
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("email", email);
		answer.put("profile_id", user.get("profile_id"));
		send(exchange, 200, JSON_TYPE, Json.write(Collections.singletonMap("mobile_user", answer)) + "\n");
	}

	/** mobile/auth/login: the auth_token on the answer's first line, 401 for a wrong password. */
	@SuppressWarnings("unchecked")
	private void login(HttpExchange exchange, String body) throws IOException {
		Map<String, Object> user = (Map<String, Object>) Json.parseObject(body).get("mobile_user");
		String email = user == null ? null : (String) user.get("email");
		String[] stored;
		synchronized (mUsers) {
			stored = email == null ? null : mUsers.get(email);
		}
		if (stored == null || !stored[0].equals(user.get("password"))) {
			send(exchange, 401, JSON_TYPE, Json.write(Collections.singletonMap("error", "Invalid e-mail or password.")) + "\n");
			return;
		}
		Map<String, Object> answer = new LinkedHashMap<String, Object>();
		answer.put("auth_token", stored[1]);
		answer.put("email", email);
		send(exchange, 200, JSON_TYPE, Json.write(answer) + "\n");
	}

	/**
	 * {auth_token}{voucher path}: {"voucher": code}. A code listed in vouchers.txt is good once. It unlocks
	 * no edition: that would pass the payment, which only a test's markPaid does.
	 */
	private void redeemVoucher(HttpExchange exchange, String body) throws IOException {
		Object code = Json.parseObject(body).get("voucher");
		if (code == null || !readVouchers().contains(String.valueOf(code).trim())) {
			send(exchange, 404, JSON_TYPE, Json.write(Collections.singletonMap("error", "unknown voucher")) + "\n");
			return;
		}
		synchronized (mRedeemedVouchers) {
			if (mRedeemedVouchers.contains(String.valueOf(code).trim())) {
				send(exchange, 422, JSON_TYPE, Json.write(Collections.singletonMap("error", "voucher already redeemed")) + "\n");
				return;
			}
			mRedeemedVouchers.add(String.valueOf(code).trim());
		}
		send(exchange, 200, JSON_TYPE, Json.write(Collections.singletonMap("voucher", String.valueOf(code).trim())) + "\n");
	}

	/**
	 * push_tokens: records the registration id, sent as JSON ({"push_token": {"token": id, ...}} or
	 * {"token": id}) or as a form field token=id.
	 */
	@SuppressWarnings("unchecked")
	private void recordPushToken(HttpExchange exchange, String body) throws IOException {
		String id = null;
		String trimmed = body.trim();
		if (trimmed.startsWith("{")) {
			Map<String, Object> json = Json.parseObject(trimmed);
			Object inner = json.get("push_token");
			if (inner instanceof Map) {
				json = (Map<String, Object>) inner;
			} else if (inner instanceof String) {
				id = (String) inner;
			}
			if (id == null && json.get("token") != null) {
				id = String.valueOf(json.get("token"));
			}
		} else {
			Map<String, String> form = parseQuery(trimmed);
			id = form.containsKey("token") ? form.get("token") : form.get("push_token");
		}
		if (id == null || id.isEmpty()) {
			send(exchange, 422, JSON_TYPE, Json.write(Collections.singletonMap("error", "no token")) + "\n");
			return;
		}
		mPushTokens.add(id);
		send(exchange, 200, JSON_TYPE, Json.write(Collections.singletonMap("push_token", Collections.singletonMap("token", id))) + "\n");
	}

	private String newToken() {
		byte[] bytes = new byte[12];
		mRandom.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * When title.json sets authorization_required, the edition and archive calls need a known auth_token
	 * (the profile hands it on in every URL it gives).
	 */
	private boolean checkAuth(HttpExchange exchange, Map<String, String> params) throws IOException {
		if (!Boolean.TRUE.equals(readTitle().get("authorization_required")) || token(params) != null) {
			return true;
		}
		send(exchange, 401, JSON_TYPE, Json.write(Collections.singletonMap("error", "auth token required")));
		return false;
	}

	/** @return the request's auth_token when it names a known user, else null. */
	private String token(Map<String, String> params) {
		String token = params.get("auth_token");
		return token != null && mTokens.containsKey(token) ? token : null;
	}

	private static String tokenQuery(String token) {
		return token == null ? "" : "?auth_token=" + token;
	}

	/* ---------------------------------------------------------------- data folder */

	private Map<String, Object> readTitle() throws IOException {
		return Json.parseObject(readText(new File(mDataFolder, "title.json")));
	}

	private List<Map<String, Object>> readEditions() throws IOException {
		List<Map<String, Object>> editions = new ArrayList<Map<String, Object>>();
		File[] folders = new File(mDataFolder, "editions").listFiles();
		if (folders != null) {
			Arrays.sort(folders);
			for (File folder : folders) {
				File json = new File(folder, "edition.json");
				if (json.isFile()) {
					Map<String, Object> edition = Json.parseObject(readText(json));
					if (!edition.containsKey("id")) {
						edition.put("id", Long.valueOf(folder.getName()));
					}
					edition.put("folder", folder.getPath());
					editions.add(edition);
				}
			}
		}
		return editions;
	}

	private Map<String, Object> readEdition(long id) throws IOException {
		for (Map<String, Object> edition : readEditions()) {
			if (id(edition) == id) {
				return edition;
			}
		}
		return null;
	}

	private static long id(Map<String, Object> edition) {
		return ((Number) edition.get("id")).longValue();
	}

	private static File editionFolder(Map<String, Object> edition) {
		return new File((String) edition.get("folder"));
	}

	/** vouchers.txt: one code a line; # starts a comment. */
	private Set<String> readVouchers() throws IOException {
		Set<String> vouchers = new LinkedHashSet<String>();
		File file = new File(mDataFolder, "vouchers.txt");
		if (!file.isFile()) {
			return vouchers;
		}
		for (String line : readText(file).split("\n")) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			vouchers.add(line.split("\\s+")[0]);
		}
		return vouchers;
	}

	/** A name of a file in files/ becomes its URL; an absolute URL or nothing stays as it is. */
	private String fileUrl(String value) {
		if (value == null || value.isEmpty()) {
			return "";
		}
		return value.contains("://") ? value : getHttpUrl() + "files/" + value;
	}

	private static Map<String, Object> timestamped(String url, Object timestamp) {
		Map<String, Object> json = new LinkedHashMap<String, Object>();
		json.put("url", url);
		json.put("timestamp", timestamp);
		return json;
	}

	private static long latestModified(File file) {
		long latest = file.lastModified();
		File[] files = file.listFiles();
		if (files != null) {
			for (File child : files) {
				latest = Math.max(latest, latestModified(child));
			}
		}
		return latest;
	}

	private static long totalLength(File file) {
		File[] files = file.listFiles();
		if (files == null) {
			return file.length();
		}
		long total = 0;
		for (File child : files) {
			total += totalLength(child);
		}
		return total;
	}

	/* ---------------------------------------------------------------- HTTP helpers */

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		write(exchange, data, 0, data.length);
	}

	private static void sendGzip(HttpExchange exchange, int status, String etag, String body) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(body.getBytes(StandardCharsets.UTF_8));
		gzip.close();
		byte[] data = bytes.toByteArray();
		exchange.getResponseHeaders().set("Content-Type", JSON_TYPE);
		exchange.getResponseHeaders().set("Content-Encoding", "gzip");
		if (etag != null) {
			exchange.getResponseHeaders().set("ETag", etag);
		}
		exchange.sendResponseHeaders(status, data.length);
		write(exchange, data, 0, data.length);
	}

	private static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
		if (!file.isFile()) {
			send(exchange, 404, "text/plain", "not found");
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
		write(exchange, data, 0, data.length);
	}

	private static void write(HttpExchange exchange, byte[] data, int offset, int length) throws IOException {
		if (length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(data, offset, length);
			out.close();
		}
	}

	private static String readBody(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toString(StandardCharsets.UTF_8);
	}

	private static String readText(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String html(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/* ---------------------------------------------------------------- HTTPS key */

	/**
	 * The SSL context of the HTTPS side. Its key pair is made once per JVM by keytool, into a temporary
	 * keystore, for the names 127.0.0.1 and localhost.
	 */
	private static synchronized SSLContext serverSslContext() throws IOException {
		try {
			if (sKeyStore == null) {
				File folder = Files.createTempDirectory("stub-server-key").toFile();
				File keystore = new File(folder, "server.p12");
				String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
				Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub-server", "-keyalg", "RSA",
						"-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
						"-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", keystore.getPath(),
						"-storetype", "PKCS12", "-storepass", new String(KEY_PASSWORD),
						"-keypass", new String(KEY_PASSWORD), "-noprompt").redirectErrorStream(true).start();
				String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
					throw new IOException("keytool failed: " + output);
				}
				KeyStore store = KeyStore.getInstance("PKCS12");
				try (FileInputStream in = new FileInputStream(keystore)) {
					store.load(in, KEY_PASSWORD);
				}
				keystore.delete();
				folder.delete();
				sCertificate = store.getCertificate("stub-server");
				sKeyStore = store;
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(sKeyStore, KEY_PASSWORD);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			return context;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}

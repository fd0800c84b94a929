/*
 * Stand-in for the audit server (not in the repository and not to be had here): a small HTTPS server on this
 * machine that answers every request the app makes, computed from the plain files of its data folder
 * (stubs/server/data) and from the request. It works on a copy of that folder, so a run never changes the files
 * in the repository. It makes its own certificate (keytool) for 127.0.0.1 and localhost; a run trusts it through
 * the JVM's trust store (javax.net.ssl.trustStore = trustStore()).
 *
 * Start: java -cp <test classes>:<gson> stubserver.StubServer [port] [data folder]
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.Provider;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
	private static final String PASSWORD = "stubserver";
	private static final String AUTH_FAILURE =
			"<Response stat=\"authenticationFailure\"><Error>Authentication Failure</Error></Response>";
	private static final Gson gson = new GsonBuilder().serializeNulls().create();

	private final File data;
	private final File keyStore;
	private HttpsServer server;

	/** Copies the data folder to a fresh work folder and makes the certificate there. */
	public StubServer(File dataFolder) throws IOException {
		Path work = Files.createTempDirectory("stubserver");
		copyTree(dataFolder.toPath(), work.resolve("data"));
		data = work.resolve("data").toFile();
		keyStore = work.resolve("server.p12").toFile();
		makeCertificate();
	}

	public static void main(String[] args) throws Exception {
		StubServer s = new StubServer(new File(args.length > 1 ? args[1] : "stubs/server/data"));
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
		System.out.println("stub server at " + s.url() + ", data in " + s.data + ", trust store " + s.trustStore()
				+ " (password " + PASSWORD + ")");
	}

	public StubServer start(int port) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ssl;
		try {
			// Conscrypt's TLS where it is at hand: once Robolectric puts Conscrypt first among the providers, the
			// JDK's TLS fails its handshakes (it gets Conscrypt's key generators, which refuse the JDK's parameters)
			ssl = SSLContext.getInstance("TLS", (Provider) Class.forName("org.conscrypt.OpenSSLProvider").getConstructor().newInstance());
		} catch (ReflectiveOperationException | LinkageError e) {
			ssl = SSLContext.getInstance("TLS", "SunJSSE");
		}
		ssl.init(kmf.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public String url() {
		return "https://127.0.0.1:" + server.getAddress().getPort();
	}

	/** A PKCS12 trust store (password "stubserver") holding this server's certificate. */
	public File trustStore() {
		return keyStore;
	}

	/** Points the JVM's default trust store at this server's certificate. */
	public void trustInThisJvm() {
		System.setProperty("javax.net.ssl.trustStore", keyStore.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	public File dataFolder() {
		return data;
	}

	private void makeCertificate() throws IOException {
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
				"-storetype", "PKCS12", "-keystore", keyStore.getAbsolutePath(), "-storepass", PASSWORD,
				"-keypass", PASSWORD).redirectErrorStream(true).start();
		try {
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed: " + out);
			}
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
	}

	// ---------------------------------------------------------------- requests

	private static class Request {
		String method;
		String path;
		Map<String, String> params = new LinkedHashMap<>();
		byte[] body;
		String contentType;
		String cookie;
	}

	private static class Answer {
		int status = 200;
		String contentType = "text/html; charset=utf-8";
		byte[] body;
		String cookie;

		Answer(String text) {
			body = text.getBytes(StandardCharsets.UTF_8);
		}

		Answer(byte[] bytes, String type) {
			body = bytes;
			contentType = type;
		}

		Answer type(String t) {
			contentType = t;
			return this;
		}

		Answer status(int s) {
			status = s;
			return this;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		Answer a;
		Request r = new Request();
		try {
			r.method = ex.getRequestMethod();
			r.path = ex.getRequestURI().getPath();
			r.body = ex.getRequestBody().readAllBytes();
			r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
			r.cookie = ex.getRequestHeaders().getFirst("Cookie");
			parseForm(ex.getRequestURI().getRawQuery(), r.params);
			if (r.body.length > 0 && (r.contentType == null || !r.contentType.startsWith("multipart/"))) {
				parseForm(new String(r.body, StandardCharsets.UTF_8), r.params);
			}
			synchronized (this) {
				a = route(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			a = new Answer("<Response stat=\"error\"><Error>" + e + "</Error></Response>").status(500);
		}
		if (a == null) {
			a = new Answer("not found").status(404);
		}
		byte[] body = a.body;
		if ("POST".equals(r.method) && "true".equals(r.params.get("compressed")) && a.status == 200) {
			body = deflate(body);
			a.contentType = "application/x-zip-compressed";
		}
		if (Boolean.getBoolean("stubserver.log")) {
			System.out.println("stub server: " + r.method + " " + ex.getRequestURI() + " -> " + a.status);
		}
		ex.getResponseHeaders().set("Content-Type", a.contentType);
		if (a.cookie != null) {
			ex.getResponseHeaders().add("Set-Cookie", a.cookie);
		}
		ex.sendResponseHeaders(a.status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private Answer route(Request r) throws IOException {
		String p = r.path;
		switch (p) {
			case "/open/data.asp":
				// the skip scripts' manifest, JS-escaped as the platform's data service sends it
				return new Answer(jsEscape(read("skips/SkipsAndTriggers2Execute_manifest.js")));
			case "/mobiaudit/SkipsAndTriggers2Execute.js":
			case "/mobile/SkipsAndTriggers2Execute.js":
				return new Answer(read("skips/SkipsAndTriggers2Execute.js")).type("application/javascript");
			case "/mobile/SkipsAndTriggers2Execute_manifest.js":
				return new Answer(read("skips/SkipsAndTriggers2Execute_manifest.js")).type("application/javascript");
			case "/app/getGlobalization.asp":
				return globalization(r.params.get("version"));
			default:
				break;
		}
		if (p.startsWith("/logos/") || p.startsWith("/resources/")) {
			File f = file(p.substring(1));
			return f.isFile() ? new Answer(Files.readAllBytes(f.toPath()), contentTypeOf(f.getName())) : null;
		}
		if (p.equals("/document.asp") || p.equals("/mobiaudit/Proxy.asp") && "applyforopp".equals(r.params.get("proxyCommand"))) {
			return new Answer("<html><body><h1>" + html(p + " " + r.params) + "</h1></body></html>");
		}
		String user = r.params.containsKey("username") ? r.params.get("username") : r.params.get("login");
		boolean imageRequest = p.equals("/mobiaudit/Proxy.asp")
				&& ("getimage".equals(r.params.get("proxyCommand")) || "getattachment".equals(r.params.get("proxyCommand")));
		String aliasUser = user == null ? userOfAlias(r.params.get("IdentityAlias")) : null;
		if (aliasUser != null) {
			// the identity alias (getidalias) stands for the user on the data services
			return routeUser(r, aliasUser);
		}
		if (user == null && !imageRequest) {
			// a web page's request carries only the session cookie: its user, or 401 when the session is unknown
			user = sessionUser(r.cookie);
			if (user == null) {
				return new Answer("Unauthorized").status(401);
			}
		} else if (!imageRequest && !authenticated(user, r.params.get("password"))) {
			return new Answer(AUTH_FAILURE).type("text/xml");
		}
		Answer a = routeUser(r, user);
		if (a != null && "true".equals(r.params.get("usesession")) && user != null) {
			String session = UUID.randomUUID().toString().replace("-", "");
			sessions.put(session, user);
			a.cookie = "ASPSESSIONID=" + session + "; Path=/";
		}
		return a;
	}

	private final Map<String, String> sessions = new LinkedHashMap<>();

	private String userOfAlias(String alias) throws IOException {
		File[] users = file("users").listFiles();
		for (int i = 0; alias != null && users != null && i < users.length; i++) {
			if (alias.equals(str(account(users[i].getName()), "alias", users[i].getName()))) {
				return users[i].getName();
			}
		}
		return null;
	}

	private String sessionUser(String cookie) {
		for (String c : cookie == null ? new String[0] : cookie.split(";\\s*")) {
			if (c.startsWith("ASPSESSIONID=") && sessions.containsKey(c.substring(13))) {
				return sessions.get(c.substring(13));
			}
		}
		return null;
	}

	private boolean authenticated(String user, String password) throws IOException {
		return user != null && password != null && password.equals(account(user).get("password").getAsString());
	}

	private Answer routeUser(Request r, String user) throws IOException {
		Map<String, String> q = r.params;
		switch (r.path) {
			case "/mobiaudit/GetInbox.asp":
				return new Answer(gson.toJson(inbox(user))).type("application/json; charset=utf-8");
			case "/mobiaudit/Onboarding.asp": {
				JsonObject o = new JsonObject();
				o.addProperty("status", str(account(user), "onboarding", "ok"));
				return new Answer(gson.toJson(o)).type("application/json");
			}
			case "/mystservices/service.asp":
				return mspList(user);
			case "/mobiaudit/GetSurveyXML.asp": {
				String id = q.get("SurveyInstanceID");
				if ("true".equals(q.get("onlysummary"))) {
					return summary(id);
				}
				File f = userFile(user, "surveys/" + id + ".xml");
				return f.isFile() ? new Answer(read(f)).type("text/xml; charset=utf-8") : null;
			}
			case "/mobiaudit/GetProtoSurvey.asp": {
				File f = file("protos/" + q.get("protoid") + ".xml");
				return f.isFile() ? new Answer(read(f)).type("text/xml; charset=utf-8") : null;
			}
			case "/mobiaudit/addSurvey.asp":
				return addSurvey(user, q.get("matrix"), q.get("rid"), "1".equals(q.get("state")));
			case "/mobiaudit/SurveyPost.asp":
				return surveyPost(user, q);
			case "/mobiaudit/PostAttachment.asp":
				return postAttachment(user, q, r);
			case "/mobiaudit/DeleteAttachment.asp":
				return deleteAttachment(user, q.get("ImageID"));
			case "/mobiaudit/addHistoryEvent.asp":
				return historyEvent(user, q);
			case "/mobiaudit/deleteSurvey.asp":
				return setState(user, q.get("instanceid"), "deleted", "<Response stat=\"ok\"/>");
			case "/mobiaudit/SurveySendCompleted.asp": {
				// only a completed survey, or one that may be sent incomplete, is submitted
				JsonObject s = survey(user, q.get("SurveyInstanceID"));
				if (s != null && !"complete".equals(str(s, "stat", "")) && !"1".equals(str(s, "AllowSendIncomplete", "0"))) {
					return new Answer("<Response stat=\"error\"><Error>The survey is not complete</Error></Response>").type("text/xml");
				}
				return setState(user, q.get("SurveyInstanceID"), "submitted",
						"<Response stat=\"ok\" confirmation=\"" + Math.abs(q.get("SurveyInstanceID").hashCode()) + "\"/>");
			}
			case "/mobiaudit/SurveyAccept.asp":
				return accept(user, q.get("SurveyInstanceID"));
			case "/mobiaudit/SurveyDecline.asp": {
				// a survey marked IsNotDecline may not be declined
				JsonObject s = survey(user, q.get("SurveyInstanceID"));
				if (s != null && "1".equals(str(s, "IsNotDecline", "0"))) {
					return new Answer("{ \"status\": \"error\", \"message\": \"The survey may not be declined.\" }").type("application/json");
				}
				return setState(user, q.get("SurveyInstanceID"), "declined", "{ \"status\": \"ok\", \"message\": \"Survey Declined.\" }");
			}
			case "/mobiaudit/BlackBox.asp":
				append(userFile(user, "blackbox.log"), unescape(q.getOrDefault("data", "")) + "\n");
				return new Answer("<Response stat=\"ok\"/>").type("text/xml");
			case "/mobiaudit/RegisterNotification.asp":
				Files.writeString(userFile(user, "push.txt").toPath(), q.get("registration") + " " + q.get("profile"));
				return new Answer("<Response stat=\"ok\"/>").type("text/xml");
			case "/mobiaudit/UnregisterNotification.asp":
				Files.deleteIfExists(userFile(user, "push.txt").toPath());
				return new Answer("<Response stat=\"ok\"/>").type("text/xml");
			case "/mobiaudit/getDataSet.asp":
				return dataSet(user, JsonParser.parseString(unescape(q.get("post"))).getAsJsonObject());
			case "/mobiaudit/GetThumbnail.asp": {
				String url = q.get("URL");
				File f = file(url.substring(url.indexOf("/logos/") + 1));
				return f.isFile() ? new Answer(Files.readAllBytes(f.toPath()), contentTypeOf(f.getName())) : null;
			}
			case "/mobiaudit/Proxy.asp":
				if ("getidalias".equals(q.get("proxyCommand"))) {
					return new Answer(str(account(user), "alias", user)).type("text/plain");
				}
				return attachmentBytes(q.get("ID"), q.get("password"));
			default:
				return null;
		}
	}

	// ---------------------------------------------------------------- the inbox

	private JsonObject inbox(String user) throws IOException {
		JsonObject acc = account(user);
		JsonObject details = new JsonObject();
		for (String k : new String[] {"email", "lName", "fName", "language", "timeZone", "versionCheckResult", "versionCheckMessage"}) {
			if (acc.has(k)) {
				details.add(k, acc.get(k));
			}
		}
		details.addProperty("login", user);
		details.addProperty("currentTime", serverTime(new Date()));
		JsonArray surveys = new JsonArray();
		JsonArray protos = new JsonArray();
		List<String> protoIds = new ArrayList<>();
		for (JsonObject s : surveys(user)) {
			String state = str(s, "serverState", "open");
			if (!state.equals("open")) {
				continue;
			}
			JsonObject copy = s.deepCopy();
			copy.remove("serverState");
			copy.remove("events");
			copy.remove("attachments");
			copy.addProperty("imagecount", s.has("attachments") ? s.getAsJsonArray("attachments").size() : 0);
			surveys.add(copy);
			String protoId = str(s, "protoid", null);
			if (protoId != null && !protoIds.contains(protoId)) {
				protoIds.add(protoId);
				protos.add(json(file("protos/" + protoId + ".json")));
			}
		}
		JsonObject inbox = new JsonObject();
		inbox.add("GetInboxReponse", details);
		inbox.add("suvey", surveys);
		inbox.add("protos", protos);
		inbox.add("resources", acc.has("resources") ? resources(acc.getAsJsonArray("resources")) : new JsonArray());
		inbox.addProperty("dbPassResources", str(acc, "dbPassResources", user + "-resources"));
		return inbox;
	}

	private JsonArray resources(JsonArray guids) throws IOException {
		JsonArray res = new JsonArray();
		for (JsonElement g : guids) {
			res.add(json(file("resources/" + g.getAsString() + ".json")));
		}
		return res;
	}

	private List<JsonObject> surveys(String user) throws IOException {
		List<JsonObject> list = new ArrayList<>();
		File dir = userFile(user, "surveys");
		File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
		if (files != null) {
			java.util.Arrays.sort(files);
			for (File f : files) {
				list.add(json(f));
			}
		}
		return list;
	}

	private JsonObject survey(String user, String id) throws IOException {
		File f = userFile(user, "surveys/" + id + ".json");
		return f.isFile() ? json(f) : null;
	}

	private void save(String user, JsonObject survey) throws IOException {
		Files.writeString(userFile(user, "surveys/" + survey.get("id").getAsString() + ".json").toPath(),
				new GsonBuilder().setPrettyPrinting().create().toJson(survey));
	}

	private static String newVersion() {
		return UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
	}

	private Answer addSurvey(String user, String matrix, String rid, boolean start) throws IOException {
		JsonObject template = survey(user, matrix);
		if (template == null) {
			return new Answer("<Response stat=\"error\"><Error>No survey " + html(matrix) + "</Error></Response>").type("text/xml");
		}
		int next = 1;
		for (JsonObject s : surveys(user)) {
			next = Math.max(next, Integer.parseInt(s.get("id").getAsString()) + 1);
		}
		JsonObject s = template.deepCopy();
		String id = String.valueOf(next);
		s.addProperty("id", id);
		s.addProperty("versionid", newVersion());
		s.addProperty("IsTemplate", "0");
		s.addProperty("rid", rid);
		s.addProperty("stat", start ? "started" : "new");
		s.remove("attachments");
		s.remove("events");
		s.remove("serverState");
		save(user, s);
		File xml = userFile(user, "surveys/" + matrix + ".xml");
		Files.writeString(userFile(user, "surveys/" + id + ".xml").toPath(), xml.isFile() ? read(xml) : "");
		return new Answer("<Response stat=\"ok\" instanceId=\"" + id + "\" versionId=\"" + s.get("versionid").getAsString() + "\"/>").type("text/xml");
	}

	/** SurveyPost.asp: the answers (XML, or the view state of generation 3) replace the stored ones; a new version. */
	private Answer surveyPost(String user, Map<String, String> q) throws IOException {
		JsonObject s = survey(user, q.get("INSTANCE"));
		if (s == null || !"open".equals(str(s, "serverState", "open"))) {
			return new Answer("<Response stat=\"deactivated\"/>").type("text/xml");
		}
		String answers = q.containsKey("ViewState") ? q.get("ViewState") : q.getOrDefault("GEOINFO", "");
		Files.writeString(userFile(user, "surveys/" + s.get("id").getAsString() + ".xml").toPath(), answers);
		String version = newVersion();
		s.addProperty("versionid", version);
		s.addProperty("HEAD_DATE", q.getOrDefault("HEAD_DATE", ""));
		s.addProperty("HEAD_TIME", q.getOrDefault("HEAD_TIME", ""));
		boolean completed = answers.contains("completed=\"true\"") || answers.contains("\"completed\":true");
		s.addProperty("stat", completed ? "complete" : "incomplete");
		save(user, s);
		return new Answer("<Response stat=\"ok\" version=\"" + version + "\" completed=\"" + completed + "\"/>").type("text/xml");
	}

	private Answer historyEvent(String user, Map<String, String> q) throws IOException {
		JsonObject s = survey(user, q.get("SurveyInstanceID"));
		if (s == null) {
			return new Answer("<Response stat=\"error\"/>").type("text/xml");
		}
		JsonArray events = s.has("events") ? s.getAsJsonArray("events") : new JsonArray();
		JsonObject e = new JsonObject();
		for (String k : new String[] {"eventType", "description", "intParam1", "intParam2"}) {
			e.addProperty(k, q.get(k));
		}
		events.add(e);
		s.add("events", events);
		String type = q.getOrDefault("eventType", "");
		// a discard is history only: the app posts the wiped answers and deletes the attachments before it
		if (type.endsWith("SCREENOUT")) {
			s.addProperty("serverState", "screenedout");
		} else if (type.endsWith("SUSPEND")) {
			s.addProperty("stat", "suspended");
		}
		s.addProperty("versionid", newVersion());
		save(user, s);
		return new Answer("<Response stat=\"ok\"/>").type("text/xml");
	}

	private Answer setState(String user, String id, String state, String ok) throws IOException {
		JsonObject s = survey(user, id);
		if (s == null || !"open".equals(str(s, "serverState", "open"))) {
			return new Answer("<Response stat=\"error\"><Error>No open survey " + html(id) + "</Error></Response>").type("text/xml");
		}
		s.addProperty("serverState", state);
		save(user, s);
		return new Answer(ok).type(ok.startsWith("{") ? "application/json" : "text/xml");
	}

	private Answer accept(String user, String id) throws IOException {
		JsonObject s = survey(user, id);
		if (s == null || !"1".equals(str(s, "AcceptanceRequired", "0"))) {
			return new Answer("{ \"status\": \"error\", \"message\": \"Nothing to accept.\" }").type("application/json");
		}
		s.addProperty("AcceptanceRequired", "0");
		s.addProperty("versionid", newVersion());
		save(user, s);
		return new Answer("{ \"status\": \"accepted\", \"message\": \"\" }").type("application/json");
	}

	// ---------------------------------------------------------------- attachments

	private Answer postAttachment(String user, Map<String, String> q, Request r) throws IOException {
		JsonObject s = survey(user, q.get("SurveyInstanceID"));
		if (s == null) {
			return new Answer("<Response stat=\"error\"><Error>No survey</Error></Response>").type("text/xml");
		}
		Multipart part = Multipart.parse(r.body, r.contentType, "userfile");
		if (part == null) {
			return new Answer("<Response stat=\"error\"><Error>No file</Error></Response>").type("text/xml");
		}
		String imageId = String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits() % 100000000L));
		String ext = part.filename.contains(".") ? part.filename.substring(part.filename.lastIndexOf('.') + 1) : "bin";
		Files.write(file("attachments/" + imageId + "." + ext).toPath(), part.bytes);
		JsonObject a = new JsonObject();
		a.addProperty("AttachmentID", imageId);
		a.addProperty("SurveyInstanceID", s.get("id").getAsString());
		a.addProperty("ProtoQuestionID", q.get("questionID"));
		a.addProperty("FileExtension", ext);
		a.addProperty("FileName", part.filename);
		a.addProperty("ContentType", part.contentType);
		a.addProperty("FileSizeInBytes", part.bytes.length);
		a.addProperty("Password", imageId.substring(0, Math.min(4, imageId.length())));
		a.addProperty("DateAttached", isoTime(new Date()));
		JsonArray list = s.has("attachments") ? s.getAsJsonArray("attachments") : new JsonArray();
		list.add(a);
		s.add("attachments", list);
		save(user, s);
		return new Answer("<Response stat=\"ok\" imageid=\"" + imageId + "\"/>").type("text/xml");
	}

	private Answer deleteAttachment(String user, String imageId) throws IOException {
		for (JsonObject s : surveys(user)) {
			JsonArray list = s.has("attachments") ? s.getAsJsonArray("attachments") : new JsonArray();
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).getAsJsonObject().get("AttachmentID").getAsString().equals(imageId)) {
					list.remove(i);
					save(user, s);
					return new Answer("<Response stat=\"ok\"/>").type("text/xml");
				}
			}
		}
		return new Answer("<Response stat=\"error\"/>").type("text/xml");
	}

	private Answer attachmentBytes(String id, String password) throws IOException {
		File dir = file("attachments");
		File[] files = dir.listFiles((d, n) -> n.startsWith(id + "."));
		if (files == null || files.length == 0 || password == null || !password.equals(id.substring(0, Math.min(4, id.length())))) {
			return null;
		}
		return new Answer(Files.readAllBytes(files[0].toPath()), contentTypeOf(files[0].getName()));
	}

	// ---------------------------------------------------------------- datasets

	private Answer dataSet(String user, JsonObject post) throws IOException {
		String name = post.getAsJsonObject("dataset").get("datasetname").getAsString();
		Map<String, String> params = new LinkedHashMap<>();
		if (post.has("parameters")) {
			for (JsonElement e : post.getAsJsonArray("parameters")) {
				JsonObject o = e.getAsJsonObject();
				params.put(o.get("name").getAsString(), o.get("value").isJsonNull() ? null : o.get("value").getAsString());
			}
		}
		JsonObject dataset = new JsonObject();
		JsonArray rows = new JsonArray();
		if (name.endsWith("/MailboxApiGetSurveysAttachments")) {
			List<String> ids = List.of(URLDecoder.decode(params.getOrDefault("SurveyInstanceIDs", ""), StandardCharsets.UTF_8).split(","));
			for (JsonObject s : surveys(user)) {
				if (ids.contains(s.get("id").getAsString()) && s.has("attachments")) {
					rows.addAll(s.getAsJsonArray("attachments"));
				}
			}
		} else if (name.endsWith("/MystShopperGetOpenOppsV2")) {
			double lat = Double.parseDouble(params.get("ShopperLocationLatitude"));
			double lng = Double.parseDouble(params.get("ShopperLocationLongitude"));
			double max = Double.parseDouble(params.getOrDefault("Distance", "90"));
			for (JsonElement e : json(file("opportunities.json")).getAsJsonArray("opportunities")) {
				JsonObject o = e.getAsJsonObject().deepCopy();
				if (!o.has("Geography")) {
					// a job without a place is open wherever the shopper is
					rows.add(o);
					continue;
				}
				String[] point = o.get("Geography").getAsString().replaceAll("[^0-9.\\- ]", "").trim().split("\\s+");
				double miles = miles(lat, lng, Double.parseDouble(point[1]), Double.parseDouble(point[0]));
				if (miles <= max) {
					o.addProperty("DistanceInMiles", String.format(java.util.Locale.US, "%.1f", miles));
					rows.add(o);
				}
			}
		} else if (name.endsWith("/RawDatasets_SyncData")) {
			String guid = params.get("RawDataSetGUID");
			append(file("resources/" + guid + ".changes"), params.get("RawDataSetDataColumnIDsString") + "\n"
					+ params.get("RawDataSetDataString") + "\n");
			JsonArray row = new JsonArray();
			JsonObject status = new JsonObject();
			status.addProperty("Status", "OK");
			row.add(status);
			rows.add(row);
		} else {
			File f = file("datasets/" + name.substring(name.lastIndexOf('/') + 1) + ".json");
			if (!f.isFile()) {
				return null;
			}
			return new Answer(read(f)).type("application/json; charset=utf-8");
		}
		dataset.add("data", rows);
		JsonObject o = new JsonObject();
		o.add("dataset", dataset);
		return new Answer(gson.toJson(o)).type("application/json; charset=utf-8");
	}

	private Answer summary(String id) throws IOException {
		for (JsonElement e : json(file("opportunities.json")).getAsJsonArray("opportunities")) {
			JsonObject o = e.getAsJsonObject();
			if (id.equals(o.get("SurveyInstanceID").getAsString())) {
				return new Answer("<Summary id=\"" + html(id) + "\"><Title>" + html(o.get("Title").getAsString()) + "</Title><Location>"
						+ html(o.get("MystLocationName").getAsString()) + ", " + html(o.get("MystLocationCity").getAsString())
						+ "</Location><Pay>" + html(o.get("PayRate").getAsString()) + " " + html(o.get("Currency").getAsString())
						+ "</Pay><Due>" + html(o.get("DueDateLocal").getAsString()) + "</Due></Summary>").type("text/xml; charset=utf-8");
			}
		}
		return null;
	}

	private Answer mspList(String user) throws IOException {
		JsonObject msps = json(file("msplist.json"));
		msps.addProperty("IdentityAlias", str(account(user), "alias", user));
		return new Answer(gson.toJson(msps)).type("application/json");
	}

	private Answer globalization(String version) throws IOException {
		JsonObject all = json(file("localizations.json"));
		String since = version == null ? "" : version;
		JsonObject out = new JsonObject();
		JsonObject g = new JsonObject();
		if (all.get("version").getAsString().compareTo(since) > 0) {
			g = all.getAsJsonObject("globalization");
		}
		out.add("globalization", g);
		return new Answer(gson.toJson(out)).type("application/json; charset=utf-8");
	}

	// ---------------------------------------------------------------- helpers

	private JsonObject account(String user) throws IOException {
		File f = file("users/" + user + "/account.json");
		if (user == null || user.contains("..") || !f.isFile()) {
			JsonObject none = new JsonObject();
			none.addProperty("password", UUID.randomUUID().toString());
			return none;
		}
		return json(f);
	}

	private File userFile(String user, String name) {
		File f = file("users/" + user + "/" + name);
		f.getParentFile().mkdirs();
		return f;
	}

	private File file(String name) {
		return new File(data, name);
	}

	private String read(String name) throws IOException {
		return read(file(name));
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static void append(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		Files.writeString(f.toPath(), text, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	private static JsonObject json(File f) throws IOException {
		return JsonParser.parseString(read(f)).getAsJsonObject();
	}

	private static String str(JsonObject o, String key, String dflt) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : dflt;
	}

	private static String html(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String contentTypeOf(String name) {
		String n = name.toLowerCase();
		return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
				: n.endsWith(".m4a") || n.endsWith(".mp4") || n.endsWith(".3gp") ? "audio/mp4" : "application/octet-stream";
	}

	private static String serverTime(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	private static String isoTime(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}

	private static double miles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static byte[] deflate(byte[] in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (DeflaterOutputStream dos = new DeflaterOutputStream(bos, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
			dos.write(in);
		}
		return bos.toByteArray();
	}

	/** Form fields: '+' and %XX as in application/x-www-form-urlencoded, and the app's %uXXXX escapes. */
	private static void parseForm(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(unescape(pair.substring(0, eq)), unescape(pair.substring(eq + 1)));
			}
		}
	}

	static String unescape(String s) {
		StringBuilder out = new StringBuilder();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 6 <= s.length() && s.charAt(i + 1) == 'u') {
				flush(bytes, out);
				out.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
				i += 5;
			} else if (c == '%' && i + 3 <= s.length()) {
				bytes.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				flush(bytes, out);
				out.append(c == '+' ? ' ' : c);
			}
		}
		flush(bytes, out);
		return out.toString();
	}

	private static void flush(ByteArrayOutputStream bytes, StringBuilder out) {
		if (bytes.size() > 0) {
			out.append(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			bytes.reset();
		}
	}

	private static String jsEscape(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}

	private static void copyTree(Path from, Path to) throws IOException {
		try (Stream<Path> walk = Files.walk(from)) {
			for (Path p : (Iterable<Path>) walk::iterator) {
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** One named part of a multipart/form-data body. */
	static class Multipart {
		String filename;
		String contentType;
		byte[] bytes;

		static Multipart parse(byte[] body, String contentType, String name) {
			if (contentType == null || !contentType.contains("boundary=")) {
				return null;
			}
			String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0];
			byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			String text = new String(body, StandardCharsets.ISO_8859_1);
			String d = new String(delimiter, StandardCharsets.ISO_8859_1);
			for (String section : text.split(java.util.regex.Pattern.quote(d))) {
				int headerEnd = section.indexOf("\r\n\r\n");
				if (headerEnd < 0) {
					continue;
				}
				String headers = section.substring(0, headerEnd);
				if (!headers.contains("name=\"" + name + "\"")) {
					continue;
				}
				Multipart m = new Multipart();
				java.util.regex.Matcher fm = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
				m.filename = fm.find() ? fm.group(1) : name;
				java.util.regex.Matcher ct = java.util.regex.Pattern.compile("(?i)Content-Type:\\s*([^\\r\\n]+)").matcher(headers);
				m.contentType = ct.find() ? ct.group(1).trim() : "application/octet-stream";
				String content = section.substring(headerEnd + 4);
				if (content.endsWith("\r\n")) {
					content = content.substring(0, content.length() - 2);
				}
				m.bytes = content.getBytes(StandardCharsets.ISO_8859_1);
				return m;
			}
			return null;
		}
	}
}

/*
 * Stand-in for the BI server, used for running and testing the app on this machine: it answers the
 * calls the app's XML-RPC client makes, in the shapes the client parses, computing every answer
 * from the data file stubs/biserver/bi-data.xml and the session's state. It listens on the
 * loopback interface only.
 *
 * Standalone, from the project folder:
 *   javac -d /tmp/biserver-classes $(find stubs -name '*.java')
 *   java -Djava.awt.headless=true -cp /tmp/biserver-classes biserver.BiServer 8099
 * In-process (tests): BiServer server = BiServer.start(0); ... server.getPort() ... server.stop();
 */
package biserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The server. A GET of the client's page gives a new session; a POST to the page with the session
 * in its path (ASP "(S(id))/" segment or JSP ";jsessionid=id") is an XML-RPC call. A call under a
 * session the server does not know (never issued, logged out, or idle for 20 minutes) is answered
 * with the fault SESSION_EXPIRED.
 */
public final class BiServer {
	static final String DATA_FILE = "stubs/biserver/bi-data.xml";
	private static final long SESSION_TIMEOUT_MS = 20 * 60 * 1000L;
	/** The page with an optional session, e.g. "/app/(S(id))/mobile.aspx" or "/app/mobile.jsp;jsessionid=id". */
	private static final Pattern PATH = Pattern
			.compile("/[^/]+/(?:\\(S\\(([^)/]*)\\)\\)/)?mobile\\.(?:aspx|jsp)(?:;jsessionid=([^/]*))?");
	private static final String RESPONSE_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse>";
	private static final String RESPONSE_END = "</methodResponse>";

	/** A fault answer: an error code and a text for the user. */
	private static final class Fault extends Exception {
		private static final long serialVersionUID = 1L;
		final String mCode;

		Fault(String code, String description) {
			super(description);
			mCode = code;
		}
	}

	/** A header cell of a table: its axis' dimensions and slots, its slot and its depth (0 = outer). */
	private static final class Header {
		List<String> mDims;
		List<String[]> mSlots;
		int mIndex;
		String[] mSlot;
		int mDepth;
	}

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final BiData mData;
	private final Map<String, Session> mSessions = new HashMap<String, Session>();
	private final SecureRandom mRandom = new SecureRandom();

	private BiServer(HttpServer server, BiData data) {
		mServer = server;
		mData = data;
		mExecutor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "biserver");
			t.setDaemon(true);
			return t;
		});
		mServer.createContext("/", this::handle);
		mServer.setExecutor(mExecutor);
	}

	/** Reads the data file and listens on 127.0.0.1 at the port (0 = any free port). */
	public static BiServer start(int port) {
		System.setProperty("java.awt.headless", "true");
		BiData data;
		try {
			data = BiData.load(new File(DATA_FILE));
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + DATA_FILE, e);
		}
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			BiServer server = new BiServer(http, data);
			http.start();
			return server;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("usage: biserver.BiServer PORT");
			System.exit(2);
		}
		BiServer server = start(Integer.parseInt(args[0]));
		System.out.println("BI server stand-in listening on http://127.0.0.1:" + server.getPort() + "/");
	}

	/* ---------------------------------------------------------------- HTTP */

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Matcher m = PATH.matcher(exchange.getRequestURI().getRawPath());
			if (!m.matches()) {
				send(exchange, 404, "text/plain", "not found");
			} else if (exchange.getRequestMethod().equals("GET")) {
				send(exchange, 200, "text/xml; charset=UTF-8", newSession());
			} else if (exchange.getRequestMethod().equals("POST")) {
				String session = m.group(1) != null ? m.group(1) : m.group(2);
				byte[] body = exchange.getRequestBody().readAllBytes();
				send(exchange, 200, "text/xml; charset=UTF-8", call(session, body));
			} else {
				send(exchange, 405, "text/plain", "method not allowed");
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Answers the session request: the value holds "session=ID". */
	private synchronized String newSession() {
		expireSessions();
		byte[] bytes = new byte[12];
		mRandom.nextBytes(bytes);
		StringBuilder id = new StringBuilder();
		for (byte b : bytes)
			id.append(String.format("%02x", b));
		Session session = new Session(id.toString());
		session.mLastUsed = System.currentTimeMillis();
		mSessions.put(session.mId, session);
		return RESPONSE_START + "<params><param><value><string>session=" + session.mId
				+ "</string></value></param></params>" + RESPONSE_END;
	}

	private void expireSessions() {
		long now = System.currentTimeMillis();
		for (Iterator<Session> it = mSessions.values().iterator(); it.hasNext();) {
			if (now - it.next().mLastUsed > SESSION_TIMEOUT_MS)
				it.remove();
		}
	}

	/** Answers one XML-RPC methodCall. */
	private synchronized String call(String sessionId, byte[] body) {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(body)).getDocumentElement();
			String method = child(root, "methodName").getTextContent().trim();
			List<Object> params = new ArrayList<Object>();
			Element paramsElement = child(root, "params");
			if (paramsElement != null) {
				for (Node n = paramsElement.getFirstChild(); n != null; n = n.getNextSibling()) {
					if (n instanceof Element && ((Element) n).getTagName().equals("param"))
						params.add(value(child((Element) n, "value")));
				}
			}
			expireSessions();
			Session session = sessionId == null ? null : mSessions.get(sessionId);
			if (session == null)
				throw new Fault("SESSION_EXPIRED", "The session has expired. Please log in again.");
			session.mLastUsed = System.currentTimeMillis();
			return RESPONSE_START + "<params><param><value>" + dispatch(session, method, params)
					+ "</value></param></params>" + RESPONSE_END;
		} catch (Fault f) {
			return RESPONSE_START + "<fault><value>"
					+ new Xml().empty("exception", "error", f.mCode, "errordescription", f.getMessage())
					+ "</value></fault>" + RESPONSE_END;
		} catch (Exception e) {
			e.printStackTrace();
			return RESPONSE_START + "<fault><value>"
					+ new Xml().empty("exception", "error", "SERVER_ERROR", "errordescription", e.toString())
					+ "</value></fault>" + RESPONSE_END;
		}
	}

	/** A parameter: String for string (or untyped) values, Integer for i4/int, null for nil. */
	private static Object value(Element value) {
		Element typed = null;
		for (Node n = value.getFirstChild(); n != null && typed == null; n = n.getNextSibling()) {
			if (n instanceof Element)
				typed = (Element) n;
		}
		if (typed == null)
			return value.getTextContent();
		String tag = typed.getTagName();
		if (tag.equals("nil"))
			return null;
		if (tag.equals("i4") || tag.equals("int"))
			return Integer.valueOf(typed.getTextContent().trim());
		return typed.getTextContent();
	}

	private static Element child(Element parent, String tag) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(tag))
				return (Element) n;
		}
		return null;
	}

	private static String str(List<Object> params, int index) {
		return index < params.size() && params.get(index) != null ? String.valueOf(params.get(index)) : "";
	}

	private static int integer(List<Object> params, int index) throws Fault {
		try {
			return Integer.parseInt(str(params, index).trim());
		} catch (NumberFormatException e) {
			throw new Fault("BAD_ARGUMENT", "Argument " + (index + 1) + " is not a number.");
		}
	}

	/* ---------------------------------------------------------------- calls */

	private String dispatch(Session s, String method, List<Object> p) throws Fault {
		if (method.equals("mobile.login"))
			return login(s, p);
		if (method.equals("mobile.logout")) {
			mSessions.remove(s.mId);
			return "<string>logged out</string>";
		}
		if (s.mUser == null)
			throw new Fault("NOT_LOGGED_IN", "Please log in first.");
		if (method.equals("mobile.connectToEnvironment"))
			return connect(s, p);
		if (s.mEnvironment == null)
			throw new Fault("NOT_CONNECTED", "Please choose an environment first.");
		switch (method) {
		case "mobile.getSettings":
			return new Xml().empty("settings", "startup_global", s.mEnvironment.mStartup).toString();
		case "mobile.navigatorGetObjects":
			return navigatorObjects(p);
		case "mobile.getReport":
			setPicture(s, p);
			return open(s, report(str(p, 0)));
		case "mobile.refresh":
			// both refreshes draw the report anew from the session's state
			setPicture(s, p);
			return open(s, current(s));
		case "mobile.executeAction":
			setPicture(s, p);
			return open(s, actionTarget(s, str(p, 0)));
		case "mobile.setFilterValues":
			return setFilterValues(s, p);
		case "mobile.getImage": {
			BiData.ReportDef r = current(s);
			return renderer(s, r).imageXml(imageIndex(r, str(p, 0)));
		}
		case "mobile.getFilterValues":
			return filterValues(s, p);
		case "mobile.getReportPDF":
			return pdf(s, report(str(p, 0)), -1);
		case "mobile.getImagePDF": {
			BiData.ReportDef r = current(s);
			return pdf(s, r, imageIndex(r, str(p, 0)));
		}
		case "mobile.getTableEvents":
			return tableEvents(s, p);
		case "mobile.tableEvent":
			return tableEvent(s, p);
		default:
			throw new Fault("UNKNOWN_METHOD", "Unknown method " + method + ".");
		}
	}

	/** login(user, password, mobile enabler, team server, authentication) */
	private String login(Session s, List<Object> p) throws Fault {
		String name = str(p, 0);
		String password = str(p, 1);
		for (BiData.User user : mData.mUsers) {
			if (user.mName.equalsIgnoreCase(name) && user.mPassword.equals(password)) {
				s.mUser = user;
				s.mEnvironment = null;
				s.mReport = null;
				Xml x = new Xml();
				for (BiData.Environment env : mData.mEnvironments)
					x.empty("environment", "name", env.mName, "description", env.mDescription);
				for (BiData.Language l : mData.mLanguages)
					x.empty("language", "name", l.mName, "alias", l.mAlias, "isdefault", l.mIsDefault ? "1" : null);
				return x.toString();
			}
		}
		throw new Fault("LOGIN_FAILED", "Unknown user or wrong password.");
	}

	/** connectToEnvironment(environment, language): the environment's root folder */
	private String connect(Session s, List<Object> p) throws Fault {
		BiData.Environment env = null;
		for (BiData.Environment e : mData.mEnvironments) {
			if (e.mName.equals(str(p, 0)))
				env = e;
		}
		if (env == null)
			throw new Fault("UNKNOWN_ENVIRONMENT", "There is no environment " + str(p, 0) + ".");
		BiData.Language language = null;
		for (BiData.Language l : mData.mLanguages) {
			if (l.mName.equals(str(p, 1)) || l.mAlias.equals(str(p, 1)))
				language = l;
		}
		if (language == null)
			throw new Fault("UNKNOWN_LANGUAGE", "There is no language " + str(p, 1) + ".");
		s.mEnvironment = env;
		s.mLanguage = language;
		s.mReport = null;
		Xml x = new Xml();
		navigatorObject(x, mData.mFolders.get(env.mRoot));
		return x.toString();
	}

	/** navigatorGetObjects(folder id): the folder's folders and reports */
	private String navigatorObjects(List<Object> p) throws Fault {
		BiData.Folder folder = mData.mFolders.get(str(p, 0));
		if (folder == null)
			throw new Fault("FOLDER_NOT_FOUND", "There is no folder with the id " + str(p, 0) + ".");
		Xml x = new Xml();
		for (Object child : folder.mChildren)
			navigatorObject(x, child);
		return x.toString();
	}

	private static void navigatorObject(Xml x, Object object) {
		if (object instanceof BiData.Folder) {
			BiData.Folder f = (BiData.Folder) object;
			x.empty("navigatorobject", "identifier", f.mId, "name", f.mName, "path", f.mPath, "objecttype", "Folder");
		} else {
			BiData.ReportDef r = (BiData.ReportDef) object;
			x.empty("navigatorobject", "identifier", r.mId, "name", r.mName, "path", r.mPath, "objecttype", "Report");
		}
	}

	/** Takes quality, orientation and contrast from arguments 2 to 4, keeping unknown ones. */
	private static void setPicture(Session s, List<Object> p) {
		String quality = str(p, 1);
		if (quality.equals("low") || quality.equals("medium") || quality.equals("high"))
			s.mQuality = quality;
		String orientation = str(p, 2);
		if (orientation.equals("portrait") || orientation.equals("landscape"))
			s.mOrientation = orientation;
		String contrast = str(p, 3);
		if (contrast.equals("contrastmode=0") || contrast.equals("contrastmode=1"))
			s.mContrast = contrast;
	}

	private BiData.ReportDef report(String id) throws Fault {
		BiData.ReportDef r = mData.mReports.get(id);
		if (r == null)
			throw new Fault("REPORT_NOT_FOUND", "There is no report with the id " + id + ".");
		return r;
	}

	private static BiData.ReportDef current(Session s) throws Fault {
		if (s.mReport == null)
			throw new Fault("NO_REPORT", "No report is open.");
		return s.mReport;
	}

	private static ReportRenderer renderer(Session s, BiData.ReportDef r) {
		return new ReportRenderer(new ReportView(s, r));
	}

	/** Makes the report the session's current one and answers it. */
	private static String open(Session s, BiData.ReportDef r) {
		s.mReport = r;
		return renderer(s, r).reportXml();
	}

	private static int imageIndex(BiData.ReportDef r, String index) throws Fault {
		try {
			int i = Integer.parseInt(index.trim());
			if (i >= 0 && i < r.mImages.size())
				return i;
		} catch (NumberFormatException e) {
			// answered below
		}
		throw new Fault("IMAGE_NOT_FOUND", "The report has no image " + index + ".");
	}

	/** The report an action opens; the current report's actions are looked at first. */
	private BiData.ReportDef actionTarget(Session s, String id) throws Fault {
		BiData.ActionDef action = s.mReport != null ? s.mReport.actionById(id) : null;
		for (Iterator<BiData.ReportDef> it = mData.mReports.values().iterator(); action == null && it.hasNext();)
			action = it.next().actionById(id);
		if (action == null)
			throw new Fault("ACTION_NOT_FOUND", "There is no action with the id " + id + ".");
		if (action.mTarget == null)
			throw new Fault("NOT_A_REPORT_ACTION", "The action " + action.mName + " opens a web page.");
		return report(action.mTarget);
	}

	/**
	 * setFilterValues(filter id, filter name, values..., next filter id, name, values...): a filter
	 * of the current report named by its id and name starts each group. A filter left out keeps its
	 * selection; an empty group selects nothing (all data). A user input value must be a number;
	 * none resets it to the default.
	 */
	private String setFilterValues(Session s, List<Object> p) throws Fault {
		BiData.ReportDef r = current(s);
		Map<BiData.FilterDef, List<String>> groups = new LinkedHashMap<BiData.FilterDef, List<String>>();
		List<String> values = null;
		for (int i = 0; i < p.size(); i++) {
			BiData.FilterDef f = r.filterById(str(p, i));
			if (f != null && f.mName.equals(str(p, i + 1))) {
				values = new ArrayList<String>();
				groups.put(f, values);
				i++;
			} else if (values == null) {
				throw new Fault("FILTER_NOT_FOUND", "The report has no filter with the id " + str(p, i) + ".");
			} else if (p.get(i) != null) {
				values.add(str(p, i));
			}
		}
		for (Map.Entry<BiData.FilterDef, List<String>> e : groups.entrySet()) {
			BiData.FilterDef f = e.getKey();
			if (f.mUserInput) {
				String value = e.getValue().isEmpty() ? "" : e.getValue().get(0).trim().replace(',', '.');
				if (value.isEmpty()) {
					e.setValue(f.mDefaults);
				} else {
					try {
						Double.parseDouble(value);
					} catch (NumberFormatException ex) {
						throw new Fault("INVALID_VALUE", f.mCaption + ": \"" + e.getValue().get(0) + "\" is not a number.");
					}
					e.setValue(List.of(value));
				}
			}
		}
		for (Map.Entry<BiData.FilterDef, List<String>> e : groups.entrySet()) {
			List<String> selection = s.selection(r, e.getKey());
			List<String> chosen = new ArrayList<String>(e.getValue());
			selection.clear();
			selection.addAll(chosen);
		}
		return open(s, r);
	}

	/** getFilterValues(filter id, filter name, parent value): the parent's child values */
	private String filterValues(Session s, List<Object> p) throws Fault {
		BiData.ReportDef r = current(s);
		BiData.FilterDef f = r.filterById(str(p, 0));
		if (f == null)
			f = r.filterByName(str(p, 1));
		if (f == null)
			throw new Fault("FILTER_NOT_FOUND", "The report has no filter " + str(p, 1) + ".");
		Xml x = new Xml();
		renderer(s, r).filterXml(x, f, str(p, 2), false);
		return x.toString();
	}

	/** A PDF of the report's data, of one image or all (-1). */
	private static String pdf(Session s, BiData.ReportDef r, int image) {
		List<String> lines = renderer(s, r).pdfLines(image);
		String title = image < 0 ? r.mName : r.mName + " - " + r.mImages.get(image).mName;
		String base64 = Base64.getEncoder().encodeToString(PdfWriter.write(title, lines));
		return new Xml().empty("pdf", "base64stream", base64).toString();
	}

	/* ---------------------------------------------------------------- tables */

	/** The report holding the table; the current report is looked at first. */
	private BiData.ReportDef tableReport(Session s, String tableId) throws Fault {
		if (s.mReport != null && s.mReport.tableById(tableId) != null)
			return s.mReport;
		for (BiData.ReportDef r : mData.mReports.values()) {
			if (r.tableById(tableId) != null)
				return r;
		}
		throw new Fault("TABLE_NOT_FOUND", "There is no table with the id " + tableId + ".");
	}

	/**
	 * The header cell as the client addresses it: for "colheader" row is the header level from the
	 * top and col the data column, for "rowheader" row is the data row and col the header column.
	 */
	private static Header header(ReportView.TableModel t, String target, int row, int col) {
		boolean colAxis = target.equals("colheader");
		if (!colAxis && !target.equals("rowheader"))
			return null;
		Header h = new Header();
		h.mSlots = colAxis ? t.mColSlots : t.mRowSlots;
		h.mDims = colAxis ? t.mColDims : t.mRowDims;
		h.mIndex = colAxis ? col : row;
		h.mDepth = colAxis ? row : col;
		if (h.mIndex < 0 || h.mIndex >= h.mSlots.size() || h.mDepth < 0 || h.mDepth >= h.mDims.size())
			return null;
		h.mSlot = h.mSlots.get(h.mIndex);
		return h;
	}

	/** getTableEvents(table id, target, row, col, level): the events offered for the cell */
	private String tableEvents(Session s, List<Object> p) throws Fault {
		String tableId = str(p, 0);
		BiData.ReportDef r = tableReport(s, tableId);
		ReportView view = new ReportView(s, r);
		ReportView.TableModel t = view.table(r.tableById(tableId));
		String target = str(p, 1);
		int row = integer(p, 2);
		int col = integer(p, 3);
		// type, cellvalue, description, settingindex, settingname, storedvalue, target
		List<String[]> events = new ArrayList<String[]>();
		if (target.equals("corner")) {
			events.add(new String[] { "transpose", "", "Swap rows and columns", null, null, null, null });
		} else if (target.equals("dataarea")) {
			List<Integer> records = t.cellRecords(row, col);
			if (records != null && !records.isEmpty()) {
				Double value = view.sum(records);
				String cell = ReportView.format(value);
				String where = t.rowLabel(row) + ", " + t.colLabel(col);
				if (t.mDef.mWritable) {
					events.add(new String[] { "write", cell, "New value for " + where, null, null, null, null });
					if (value != null)
						events.add(new String[] { "delete", cell, "Delete the value for " + where, null, null, null, null });
					if (records.size() > 1) {
						String mode = t.mState.mSplashing;
						events.add(new String[] { "splashingdefinition", mode,
								"How a total is spread: equal or proportional", "1", "Splashing: " + mode, mode, null });
						if (!mode.equals("equal"))
							events.add(new String[] { "splashingdefinition", mode, "Spread totals equally again", "2",
									"Reset splashing", "1", null });
					}
				}
				for (String id : t.mDef.mCellActions) {
					BiData.ActionDef a = r.actionById(id);
					events.add(new String[] { "action", cell, a.mCaption, null, null, null, a.mId });
				}
			}
		} else {
			Header h = header(t, target, row, col);
			if (h != null && h.mDims.size() > 1) {
				String label = ReportView.TableModel.headerLabel(h.mSlots, h.mDims, h.mIndex, h.mDepth);
				String dim = h.mDims.get(0);
				if (t.mDrilledDims.contains(dim)) {
					events.add(new String[] { "navigationrollup", label, "Show every " + dim, null, null, null, null });
				} else {
					boolean expanded = h.mSlot[1] != null;
					events.add(new String[] { "navigationexpandcollapse", label,
							(expanded ? "Collapse " : "Expand ") + h.mSlot[0], null, null, null, null });
					if (h.mDepth == 0)
						events.add(new String[] { "navigationdrilldown", label, "Show only " + h.mSlot[0], null, null,
								null, null });
				}
			}
		}
		Xml x = new Xml();
		for (String[] e : events) {
			x.empty("tableevent", "type", e[0], "cellvalue", e[1], "description", e[2], "settingindex", e[3],
					"settingname", e[4], "storedvalue", e[5], "target", e[6] == null ? "" : e[6]);
		}
		return x.toString();
	}

	/**
	 * tableEvent(type, table id, target, row, col, level[, index, value | value | action id]), or
	 * tableEvent(transaction_commit | transaction_cancel, report id): applies the event and answers
	 * the report.
	 */
	private String tableEvent(Session s, List<Object> p) throws Fault {
		String type = str(p, 0);
		if (type.equals("transaction_commit") || type.equals("transaction_cancel")) {
			BiData.ReportDef r = report(str(p, 1));
			Double[] pending = s.mPending.remove(r.mDataset.mId);
			if (pending != null && type.equals("transaction_commit"))
				r.mDataset.mValues = pending;
			return open(s, r);
		}
		String tableId = str(p, 1);
		BiData.ReportDef r = tableReport(s, tableId);
		ReportView.TableModel t = new ReportView(s, r).table(r.tableById(tableId));
		Session.TableState state = t.mState;
		String target = str(p, 2);
		int row = integer(p, 3);
		int col = integer(p, 4);
		switch (type) {
		case "transpose":
			state.mTransposed = !state.mTransposed;
			break;
		case "navigationexpandcollapse":
		case "navigationdrilldown":
		case "navigationrollup": {
			Header h = header(t, target, row, col);
			if (h == null || h.mDims.size() < 2)
				throw new Fault("CELL_NOT_FOUND", "There is no such header cell.");
			String dim = h.mDims.get(0);
			if (type.equals("navigationexpandcollapse")) {
				String key = dim + "=" + h.mSlot[0];
				if (!state.mToggled.remove(key))
					state.mToggled.add(key);
			} else if (type.equals("navigationdrilldown")) {
				state.mDrilled.put(dim, h.mSlot[0]);
			} else {
				state.mDrilled.remove(dim);
			}
			break;
		}
		case "write":
		case "delete": {
			if (!t.mDef.mWritable)
				throw new Fault("NOT_WRITABLE", "The table " + t.mDef.mName + " cannot be written to.");
			List<Integer> records = t.cellRecords(row, col);
			if (records == null || records.isEmpty())
				throw new Fault("CELL_NOT_FOUND", "There is no such data cell.");
			write(s, r.mDataset, state, records, type.equals("delete") ? "" : str(p, 6));
			break;
		}
		case "splashingdefinition": {
			String value = str(p, 7).trim().toLowerCase(Locale.ROOT);
			if (str(p, 6).equals("2"))
				state.mSplashing = "equal";
			else if (value.equals("equal") || value.equals("proportional"))
				state.mSplashing = value;
			else
				throw new Fault("INVALID_VALUE", "Splashing is \"equal\" or \"proportional\".");
			break;
		}
		case "action":
			// the client opens the action itself from the report answered
			break;
		default:
			throw new Fault("UNKNOWN_EVENT", "Unknown table event " + type + ".");
		}
		return open(s, r);
	}

	/**
	 * Writes a number to a cell within the session's transaction; an empty text deletes. A total
	 * is spread over its records by the table's splashing.
	 */
	private static void write(Session s, BiData.Dataset dataset, Session.TableState state,
			List<Integer> records, String text) throws Fault {
		Double number = null;
		if (!text.trim().isEmpty()) {
			try {
				number = Double.valueOf(text.trim().replace(',', '.'));
			} catch (NumberFormatException e) {
				throw new Fault("INVALID_VALUE", "\"" + text + "\" is not a number.");
			}
		}
		Double[] values = s.valuesForWrite(dataset);
		double total = 0;
		boolean allSet = true;
		for (int i : records) {
			if (values[i] == null)
				allSet = false;
			else
				total += values[i];
		}
		boolean proportional = state.mSplashing.equals("proportional") && allSet && total != 0;
		for (int i : records) {
			if (number == null)
				values[i] = null;
			else if (proportional)
				values[i] = number * values[i] / total;
			else
				values[i] = number / records.size();
		}
	}
}

/*
 * A stand-in of the quiz web server (host quiz.example) for local runs and tests. It listens on
 * 127.0.0.1 port 80 and answers the app's form POSTs for database updates, high scores, user names
 * and banners from the text files beside this class (stubs/server/quizserver/, read per request).
 * Names registered through contact.php are kept in memory only. Run standalone with
 * "java stubs/server/quizserver/QuizServer.java" from the project root, or call start() in a test.
 */
package quizserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.Executors;

public class QuizServer {

	static final String DATA = "stubs/server/quizserver/";
	static final String APP = "/quiz/com.eldanor.seriea2015/";
	static final String BANNERS = "/quiz/_banners/";

	private static boolean started_ = false;
	private static HttpServer server_ = null;
	/** Lower-case names registered through contact.php since start. */
	private static final Set<String> names_ = new HashSet<>();

	record Score(int level, int style, String name, int points, String country) {}

	public static synchronized void start() throws IOException {
		if (started_)
			return;
		started_ = true;
		try {
			server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException e) {
			return; // port 80 is taken: assume a server is already running
		}
		server_.createContext("/", QuizServer::handle);
		server_.setExecutor(Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "quizserver");
			t.setDaemon(true);
			return t;
		}));
		// HttpServer's dispatcher thread takes the daemon flag of the thread that starts it, so a
		// daemon thread starts it and the server never keeps the JVM alive (main() joins itself).
		Thread starter = new Thread(server_::start);
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void main(String[] args) throws Exception {
		start();
		if (server_ == null) {
			System.out.println("QuizServer: port 80 is in use, assuming a server is already running");
			return;
		}
		System.out.println("QuizServer listening on http://127.0.0.1:80/quiz/ (data: " + DATA + ")");
		Thread.currentThread().join(); // serve until killed
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			boolean post = ex.getRequestMethod().equals("POST");
			Map<String, String> form = post ? parseForm(ex.getRequestBody().readAllBytes()) : Map.of();
			if (post && path.equals(APP + "update_db.php")) {
				send(ex, 200, "text/plain; charset=ISO-8859-1",
						updates(form.get("upd")).getBytes(StandardCharsets.ISO_8859_1));
			} else if (post && path.equals(APP + "gethighscore.php")) {
				sendText(ex, highscores(form));
			} else if (post && path.equals(APP + "contact.php")) {
				sendText(ex, contact(form.get("setusername")));
			} else if (post && path.equals(BANNERS)) {
				sendText(ex, banner(form.get("package"), form.get("store")));
			} else if (path.startsWith(BANNERS) && Files.isRegularFile(Path.of(DATA, path.substring(BANNERS.length())))) {
				send(ex, 200, "image/png", Files.readAllBytes(Path.of(DATA, path.substring(BANNERS.length()))));
			} else {
				send(ex, 404, "text/plain", new byte[0]);
			}
		} finally {
			ex.close();
		}
	}

	private static Map<String, String> parseForm(byte[] body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
			String[] kv = pair.split("=", 2);
			if (!kv[0].isEmpty())
				form.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return form;
	}

	private static void sendText(HttpExchange ex, String text) throws IOException {
		send(ex, 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length); // -1: Content-Length 0
		ex.getResponseBody().write(bytes);
	}

	private static List<String> lines(String file) throws IOException {
		return Files.readAllLines(Path.of(DATA, file), StandardCharsets.UTF_8).stream().map(String::trim)
				.filter(line -> !line.isEmpty()).toList();
	}

	/** Entries "time|entry" newer than upd, joined by "@@" between the update markers. */
	static String updates(String upd) throws IOException {
		List<String> newer = new ArrayList<>();
		for (String line : lines("updates.txt")) {
			String[] parts = line.split("\\|", 2);
			if (parts[0].compareTo(upd == null ? "" : upd) > 0)
				newer.add(parts[1]);
		}
		return "##UPDATEDBBEGINN##" + String.join("@@", newer) + "##UPDATEDBEND##";
	}

	/** scores.txt lines "level;style;name;points;country". */
	static List<Score> scores() throws IOException {
		return lines("scores.txt").stream().map(line -> line.split(";")).map(f -> new Score(Integer.parseInt(f[0]),
				Integer.parseInt(f[1]), f[2], Integer.parseInt(f[3]), f[4])).toList();
	}

	/** The scores of one level and style, best points first (ties keep file order). */
	static List<Score> ranked(List<Score> all, int level, int style) {
		return all.stream().filter(s -> s.level() == level && s.style() == style)
				.sorted(Comparator.comparingInt(Score::points).reversed()).toList();
	}

	/**
	 * t=1: per level four blocks (styles 0-3) of "place;;name;;points;;country;;style" entries
	 * joined by "#", blocks joined by "#####". user=NAME: per level the user's rank in styles 0, 1 and 3.
	 */
	static String highscores(Map<String, String> form) throws IOException {
		boolean table = "1".equals(form.get("t"));
		String user = form.get("user");
		if (!table && user == null)
			return "";
		List<Score> all = scores();
		StringBuilder sb = new StringBuilder();
		for (int level = 1; level <= 3; level++) {
			List<String> parts = new ArrayList<>();
			for (int style = 0; style <= 3; style++) {
				List<Score> list = ranked(all, level, style);
				List<String> entries = new ArrayList<>();
				String rank = "-";
				for (int i = 0; i < list.size(); i++) {
					Score s = list.get(i);
					entries.add((i + 1) + ";;" + s.name() + ";;" + s.points() + ";;" + s.country() + ";;" + style);
					if (rank.equals("-") && s.name().equalsIgnoreCase(user))
						rank = String.valueOf(i + 1);
				}
				if (table)
					parts.add(String.join("#", entries));
				else if (style != 2) // the user's rank, "-" without a score
					parts.add("##Rankingbegin##" + rank + "##Rankingend####Playtypebegin##" + style + "##Playtypeend##");
			}
			sb.append("LEVEL" + level + "BEGINN" + String.join(table ? "#####" : ";;;;", parts) + "LEVEL" + level + "END");
		}
		return sb.toString();
	}

	/** "OK" registers a free name; names in scores.txt or registered before are "NOTOK". */
	static synchronized String contact(String name) throws IOException {
		if (name == null || name.isEmpty())
			return "NOTOK";
		for (Score s : scores())
			if (s.name().equalsIgnoreCase(name))
				return "NOTOK";
		return names_.add(name.toLowerCase(Locale.ROOT)) ? "OK" : "NOTOK";
	}

	static String banner(String pkg, String store) throws IOException {
		for (String line : lines("banners.txt")) {
			String[] f = line.split("\\|", 3);
			if (f.length == 3 && f[0].equals(pkg) && f[1].equals(store))
				return f[2];
		}
		return "";
	}
}

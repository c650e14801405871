// Stand-in for the push server that the SDK polls and reports taps to; it serves this machine only.
// Start: java stubs/pushserver/PushServer.java PORT MESSAGES_FILE [REQTIME_MS]
// The SDK reaches it with the JVM's http.proxyHost=127.0.0.1 and http.proxyPort=PORT.
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers getmsgpushinfov05 with the messages of a text file that the client has not had yet,
 * and prints each poll and each reported tap (msgpushalter).
 * The file holds one message a line, its fields parted by tabs:
 * type (2 notice, 3 private), id, title, text, show time, end time (yyyy-MM-dd HH:mm:ss), pageid.
 */
public class PushServer {
	private final HttpServer server;
	private final Path messages;
	private final long reqTime;
	private final PrintStream log;

	public PushServer(int port, Path messages, long reqTime, PrintStream log) throws IOException {
		this.messages = messages;
		this.reqTime = reqTime;
		this.log = log;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cogame/v04/op.jsp", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		long reqTime = args.length > 2 ? Long.parseLong(args[2]) : 60 * 60 * 1000;
		PushServer server = new PushServer(Integer.parseInt(args[0]), Paths.get(args[1]), reqTime, System.out);
		System.out.println("push server on 127.0.0.1:" + server.port());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String cmd = value(body, "cmd");
		String answer;
		if ("getmsgpushinfov05".equals(cmd)) {
			log.println(fields("poll", body, "uid", "partnerid", "qid", "gid", "msgvsn"));
			answer = poll(value(body, "msgvsn"));
		} else if ("msgpushalter".equals(cmd)) {
			log.println(fields("tap", body, "uid", "qid", "gid", "partnerid", "msgid", "msgtype"));
			answer = "<xml><st>0</st></xml>";
		} else {
			answer = "<xml><st>1</st></xml>";
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	/** msgvsn is "1,appversion|2,vsn|3,vsn": each type gets the messages above its vsn. */
	private String poll(String msgVsn) throws IOException {
		Map<String, Long> known = new HashMap<>();
		for (String part : msgVsn.split("\\|")) {
			String[] typeVsn = part.split(",", 2);
			if (typeVsn.length == 2 && typeVsn[1].matches("\\d+"))
				known.put(typeVsn[0], Long.parseLong(typeVsn[1]));
		}
		Map<String, List<String[]>> byType = new TreeMap<>();
		for (String line : Files.readAllLines(messages, StandardCharsets.UTF_8)) {
			String[] parts = line.split("\t");
			if (!line.isBlank())
				byType.computeIfAbsent(parts[0], t -> new ArrayList<>()).add(parts);
		}
		StringBuilder types = new StringBuilder();
		int typeCount = 0;
		for (Map.Entry<String, List<String[]>> type : byType.entrySet()) {
			long highest = 0;
			int count = 0;
			StringBuilder msgs = new StringBuilder();
			for (String[] m : type.getValue()) {
				long id = Long.parseLong(m[1]);
				highest = Math.max(highest, id);
				if (id > known.getOrDefault(type.getKey(), 0L)) {
					count++;
					msgs.append("<msg>").append(tag("id", m[1])).append(tag("msgtitle", m[2]))
							.append(tag("msginfo", m[3])).append(tag("ptime", m[4])).append(tag("stime", m[4]))
							.append(tag("etime", m[5])).append(tag("pageid", m[6])).append("</msg>");
				}
			}
			if (count > 0) {
				typeCount++;
				types.append("<msgtype>").append(tag("ac", "" + count))
						.append(tag("tname", "2".equals(type.getKey()) ? "notice" : "private"))
						.append(tag("type", type.getKey())).append(tag("msgvsn", "" + highest))
						.append(msgs).append("</msgtype>");
			}
		}
		return "<xml><st>0</st><msgpush>" + tag("ac", "" + typeCount) + tag("reqtime", "" + reqTime)
				+ tag("viewtime", "60000") + types + "</msgpush></xml>";
	}

	private static String tag(String name, String text) {
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + escaped + "</" + name + ">";
	}

	private static String value(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	private static String fields(String what, String xml, String... names) {
		StringBuilder sb = new StringBuilder(what);
		for (String name : names)
			sb.append(' ').append(name).append('=').append(value(xml, name));
		return sb.toString();
	}
}

// Stands in for the game's records server: started by the README's command on a port of this machine, and by the tests on a free loopback port.
package recordsweb;

import cat.lib.cript.CriptUtils;
import cat.lib.errors.ErrorEx;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RecordsServer {
	static class Rec { String nom; int punts; String idUser; int posicio; transient long ordre; }
	static class Resposta { List<Rec> records; Rec record; }

	// Every access holds the lock of JOCS.
	private static final Map<String, List<Rec>> JOCS = new HashMap<String, List<Rec>>();
	private static long comptador = 0;

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", RecordsServer::atendre);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Records server on http://127.0.0.1:" + server.getAddress().getPort() + "/recordsweb2");
	}

	private static void atendre(HttpExchange ex) throws IOException {
		byte[] cos = null;
		try {
			if (!"POST".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("/apis"))
				throw new IllegalArgumentException();
			Map<String, String> p = new HashMap<String, String>();
			for (String parell : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				int i = parell.indexOf('=');
				if (i > 0) p.put(URLDecoder.decode(parell.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(parell.substring(i + 1), StandardCharsets.UTF_8));
			}
			String action = p.get("action"), game = p.get("game"), idUser = p.get("idUser");
			int rows = Integer.parseInt(p.get("rows"));
			if (game == null || rows < 0 || !("getRecords".equals(action) || "addRecord".equals(action)))
				throw new IllegalArgumentException();
			Resposta r = new Resposta();
			synchronized (JOCS) {
				List<Rec> llista = JOCS.getOrDefault(game, new ArrayList<Rec>());
				if ("addRecord".equals(action)) {
					ErrorEx error = new ErrorEx();
					String sco = CriptUtils.bookDecript(p.get("sco"), error);
					if (sco == null || error.getError() != null || idUser == null || !CriptUtils.md5Cript(sco).equals(p.get("crc")))
						throw new IllegalArgumentException();
					int punts = Integer.parseInt(sco);
					for (Rec x : llista) if (x.idUser.equals(idUser)) r.record = x;
					if (r.record == null) {
						r.record = new Rec();
						r.record.idUser = idUser;
						r.record.punts = Integer.MIN_VALUE;
						llista.add(r.record);
					}
					r.record.nom = p.get("name");
					if (punts > r.record.punts) {
						r.record.punts = punts;
						r.record.ordre = ++comptador;
					}
					JOCS.put(game, llista);
				}
				llista.sort(Comparator.comparingInt((Rec x) -> -x.punts).thenComparingLong(x -> x.ordre));
				for (int i = 0; i < llista.size(); i++) llista.get(i).posicio = i + 1;
				r.records = llista.subList(0, Math.min(rows, llista.size()));
				cos = new Gson().toJson(r).getBytes(StandardCharsets.UTF_8);
			}
		} catch (RuntimeException e) {
			cos = null;
		}
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		if (cookie == null || !cookie.contains("JSESSIONID="))
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + UUID.randomUUID().toString().replace("-", "") + "; Path=/");
		if (cos != null) ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(cos == null ? 400 : 200, cos == null ? -1 : cos.length);
		try (OutputStream o = ex.getResponseBody()) { if (cos != null) o.write(cos); }
	}
}

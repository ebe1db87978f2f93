// Stand-in for the Google Fusion Tables SQL API and the Docs List API feeds: the query endpoint
// answers CREATE TABLE, INSERT, SELECT (columns, COUNT(), ROWID; WHERE timestamp > n or < n;
// ORDER BY timestamp DESC), SHOW TABLES and DROP TABLE in CSV; the Docs feeds give the user's
// metadata entry, the tables feed and each table's ACL feed (GET, POST, PUT, DELETE) in Atom XML.
// Tables, rows and ACL entries are kept in memory for the process and all belong to one user. A
// request without an Authorization header gets 401, except a SELECT from a table whose ACL has a
// "default" (public) entry.
package com.torletec.latify.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public class FusionTablesStandIn implements HttpHandler {

	private static final String USER_NAME = "Latify User";
	private static final String USER_EMAIL = "latify.user@gmail.com";
	private static final String TABLE_URL = "https://docs.google.com/feeds/default/private/full/table%3A";
	private static final String GACL = "http://schemas.google.com/acl/2007";
	private static final String NS = " xmlns=\"http://www.w3.org/2005/Atom\" xmlns:gAcl=\"" + GACL
			+ "\" xmlns:gd=\"http://schemas.google.com/g/2005\"";

	private static final Pattern CREATE = Pattern.compile("CREATE TABLE '(.*)' \\((.*)\\)");
	private static final Pattern TABLE_ID = Pattern.compile("(?:INTO|FROM|TABLE) (\\w+)");
	private static final Pattern INSERT = Pattern.compile("INSERT INTO \\w+ \\((.*?)\\) VALUES \\((.*)\\);?", Pattern.DOTALL);
	private static final Pattern SELECT = Pattern.compile(
			"SELECT (.+?) FROM \\w+(?: WHERE timestamp ?([<>]) ?(\\d+))?( ORDER BY timestamp DESC)?");
	private static final Pattern VALUE = Pattern.compile("\\s*(?:'((?:[^'\\\\]|\\\\.)*)'|([^,]*?))\\s*(?:,|$)", Pattern.DOTALL);
	private static final Pattern ACL = Pattern.compile("/feeds/default/private/full/table:(\\w+)/acl(?:/(.+))?");

	/**
	 * Held only in memory and shared by every request of the process, so tables vanish on restart,
	 * unlike the real service.
	 */
	private static final Map<String, Table> TABLES = new LinkedHashMap<String, Table>();
	private static int lastId = 1000;

	private static class Table {
		String name;
		String updated;
		List<String> columns = new ArrayList<String>();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		/** Role by scope ("user:mail", "default"). */
		Map<String, String> acl = new LinkedHashMap<String, String>();
	}

	static void register(HttpServer server) {
		FusionTablesStandIn handler = new FusionTablesStandIn();
		server.createContext("/fusiontables/api/query", handler);
		server.createContext("/feeds/", handler);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		// Any Authorization header counts as signed in, whatever it holds; the real services check
		// the token.
		boolean signedIn = exchange.getRequestHeaders().getFirst("Authorization") != null;
		Matcher acl = ACL.matcher(path);
		if (path.equals("/fusiontables/api/query")) {
			// The SQL is read only from the sql parameter of the query string; a POST form body,
			// which the real endpoint also takes, is ignored.
			query(exchange, URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceAll(".*sql=([^&]*).*", "$1"), "UTF-8"), signedIn);
		} else if (!signedIn) {
			send(exchange, 401, "text/plain", "Token invalid");
		} else if (path.equals("/feeds/metadata/default")) {
			// Always the same fixed user, whoever signs in; the real feed describes the account
			// the token belongs to.
			send(exchange, 200, "application/atom+xml", "<entry" + NS + "><id>https://docs.google.com/feeds/metadata/default</id>"
					+ "<author><name>" + USER_NAME + "</name><email>" + USER_EMAIL + "</email></author></entry>");
		} else if (path.equals("/feeds/default/private/full/-/table")) {
			StringBuilder feed = new StringBuilder("<feed" + NS + ">");
			for (Map.Entry<String, Table> table : TABLES.entrySet()) {
				feed.append("<entry><id>" + TABLE_URL + table.getKey() + "</id><title>" + xml(table.getValue().name) + "</title><updated>"
						+ table.getValue().updated + "</updated><author><name>" + USER_NAME + "</name><email>" + USER_EMAIL
						+ "</email></author><gd:resourceId>table:" + table.getKey() + "</gd:resourceId></entry>");
			}
			send(exchange, 200, "application/atom+xml", feed + "</feed>");
		} else if (!acl.matches() || !TABLES.containsKey(acl.group(1))) {
			send(exchange, 404, "text/plain", "Not found");
		} else {
			acl(exchange, acl.group(1), acl.group(2), body);
		}
	}

	/** The ACL feed of a table, or one of its entries when scope is set. */
	private static void acl(HttpExchange exchange, String id, String scope, String body) throws IOException {
		Map<String, String> acl = TABLES.get(id).acl;
		String method = exchange.getRequestMethod();
		String[] entry = method.equals("POST") || method.equals("PUT") ? parseAclEntry(body) : null;
		if (scope == null && method.equals("GET")) {
			StringBuilder feed = new StringBuilder("<feed" + NS + ">");
			for (Map.Entry<String, String> aclEntry : acl.entrySet()) {
				feed.append(aclEntry(id, aclEntry.getKey(), aclEntry.getValue(), ""));
			}
			send(exchange, 200, "application/atom+xml", feed + "</feed>");
		} else if (method.equals("POST") && scope == null && !acl.containsKey(entry[0])) {
			acl.put(entry[0], entry[1]);
			send(exchange, 201, "application/atom+xml", aclEntry(id, entry[0], entry[1], NS));
		} else if (method.equals("PUT") && acl.containsKey(scope) && scope.equals(entry[0])) {
			acl.put(entry[0], entry[1]);
			send(exchange, 200, "application/atom+xml", aclEntry(id, entry[0], entry[1], NS));
		} else if (method.equals("DELETE") && acl.remove(scope) != null) {
			send(exchange, 200, "text/plain", "");
		} else {
			send(exchange, method.equals("POST") ? 409 : 404, "text/plain", "No such entry, or it exists already");
		}
	}

	/** @return the scope ("user:mail" or "default") and the role of an Atom ACL entry */
	private static String[] parseAclEntry(String body) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(body)));
			Element role = (Element) document.getElementsByTagNameNS(GACL, "role").item(0);
			Element scope = (Element) document.getElementsByTagNameNS(GACL, "scope").item(0);
			String type = scope.getAttribute("type");
			return new String[] {type.equals("default") ? type : type + ":" + scope.getAttribute("value"), role.getAttribute("value")};
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static String aclEntry(String id, String key, String role, String namespaces) throws IOException {
		String link = TABLE_URL + id + "/acl/" + URLEncoder.encode(key, "UTF-8");
		String[] scope = key.split(":", 2);
		return "<entry" + namespaces + "><id>" + link + "</id><link rel=\"edit\" href=\"" + link + "\"/><gAcl:role value=\"" + role
				+ "\"/><gAcl:scope type=\"" + scope[0] + "\"" + (scope.length > 1 ? " value=\"" + xml(scope[1]) + "\"" : "")
				+ "/></entry>";
	}

	private static void query(HttpExchange exchange, String sql, boolean signedIn) throws IOException {
		Matcher create = CREATE.matcher(sql);
		Matcher tableId = TABLE_ID.matcher(sql);
		if (!signedIn && !sql.startsWith("SELECT ")) {
			send(exchange, 401, "text/plain", "Token invalid");
		} else if (create.matches()) {
			Table table = new Table();
			table.name = create.group(1);
			table.updated = now();
			for (String column : create.group(2).split(",")) {
				table.columns.add(column.split(":")[0].trim());
			}
			// Every new table is owned by that same fixed user, whichever token created it.
			table.acl.put("user:" + USER_EMAIL, "owner");
			String id = String.valueOf(++lastId);
			TABLES.put(id, table);
			send(exchange, 200, "text/plain", "tableid\n" + id + "\n");
		} else if (sql.equals("SHOW TABLES")) {
			StringBuilder csv = new StringBuilder("table id,name\n");
			for (Map.Entry<String, Table> table : TABLES.entrySet()) {
				csv.append(table.getKey() + "," + csv(table.getValue().name) + "\n");
			}
			send(exchange, 200, "text/plain", csv.toString());
		} else if (!tableId.find() || !TABLES.containsKey(tableId.group(1))) {
			send(exchange, 400, "text/plain", "Invalid table id");
		} else if (!signedIn && !"reader".equals(TABLES.get(tableId.group(1)).acl.get("default"))) {
			send(exchange, 401, "text/plain", "Token invalid");
		} else if (sql.startsWith("DROP TABLE ")) {
			TABLES.remove(tableId.group(1));
			send(exchange, 200, "text/plain", "OK\n");
		} else {
			Table table = TABLES.get(tableId.group(1));
			String csv = sql.startsWith("INSERT ") ? insert(table, sql) : select(table, sql);
			send(exchange, csv == null ? 400 : 200, "text/plain", csv == null ? "Invalid query: " + sql : csv);
		}
	}

	/** @return the new row's id as CSV, or null when the statement does not fit the table */
	private static String insert(Table table, String sql) {
		Matcher insert = INSERT.matcher(sql);
		if (!insert.matches()) {
			return null;
		}
		String[] columns = insert.group(1).split(",");
		List<String> values = new ArrayList<String>();
		Matcher value = VALUE.matcher(insert.group(2));
		while (value.find() && value.end() > value.start()) {
			values.add(value.group(1) != null ? value.group(1).replaceAll("\\\\(.)", "$1") : value.group(2));
		}
		Map<String, String> row = new LinkedHashMap<String, String>();
		for (int i = 0; i < columns.length; i++) {
			if (!table.columns.contains(columns[i].trim()) || columns.length != values.size()) {
				return null;
			}
			row.put(columns[i].trim(), values.get(i));
		}
		row.put("rowid", String.valueOf(table.rows.size() + 1));
		table.rows.add(row);
		table.updated = now();
		return "rowid\n" + row.get("rowid") + "\n";
	}

	/** @return the selected rows as CSV, or null when the statement does not fit the table */
	private static String select(Table table, String sql) {
		Matcher select = SELECT.matcher(sql);
		// Any SELECT outside these narrow forms gives null and so a 400 reply, where Fusion Tables
		// would run it.
		if (!select.matches()) {
			return null;
		}
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		for (Map<String, String> row : table.rows) {
			double timestamp = Double.parseDouble(row.containsKey("timestamp") ? row.get("timestamp") : "0");
			if (select.group(2) == null || (select.group(2).equals(">") ? timestamp > Long.parseLong(select.group(3))
					: timestamp < Long.parseLong(select.group(3)))) {
				rows.add(row);
			}
		}
		if (select.group(4) != null) {
			Collections.sort(rows, new Comparator<Map<String, String>>() {
				public int compare(Map<String, String> row1, Map<String, String> row2) {
					return Double.compare(Double.parseDouble(row2.get("timestamp")), Double.parseDouble(row1.get("timestamp")));
				}
			});
		}
		if (select.group(1).equals("COUNT()")) {
			return "count()\n" + rows.size() + "\n";
		}
		List<String> columns = new ArrayList<String>();
		for (String column : select.group(1).split(",")) {
			columns.add(column.trim().equals("ROWID") ? "rowid" : column.trim());
		}
		if (columns.get(0).equals("*")) {
			columns = table.columns;
		}
		StringBuilder csv = new StringBuilder();
		for (String column : columns) {
			if (!column.equals("rowid") && !table.columns.contains(column)) {
				return null;
			}
			csv.append(csv.length() == 0 ? "" : ",").append(column);
		}
		csv.append("\n");
		for (Map<String, String> row : rows) {
			for (int i = 0; i < columns.size(); i++) {
				String value = row.get(columns.get(i));
				csv.append(i == 0 ? "" : ",").append(csv(value == null ? "" : value));
			}
			csv.append("\n");
		}
		return csv.toString();
	}

	/** Quotes a CSV value that holds a comma, a quote or a line break. */
	private static String csv(String value) {
		return value.matches("(?s).*[,\"\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private static void send(HttpExchange exchange, int code, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}

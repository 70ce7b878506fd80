// Stand-in for the Crowd server's REST API, for running and testing the client here: serves from
// memory the directories, users and groups of a seed XML file (crowd-data.xml) under
// /rest/admin/1/directory/, and accepts only the user and password that the file names, by basic
// authentication. Changes live in memory only.
// Start: java stubs/CrowdServer.java PORT stubs/crowd-data.xml
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CrowdServer {
	static final String PATH = "/rest/admin/1/directory/";
	static final Map<String, String[]> FIELDS = Map.of("directory", new String[] { "name", "description" },
			"user", new String[] { "username", "firstName", "lastName", "emailAddress" },
			"group", new String[] { "name", "description" }, "member", new String[] { "name" });
	static Element root;

	public static void main(String[] args) throws Exception {
		root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(args[1]))
				.getDocumentElement();
		String credentials = "Basic " + Base64.getEncoder().encodeToString((root.getAttribute("user")
				+ ":" + root.getAttribute("password")).getBytes(StandardCharsets.UTF_8));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			int status = 200;
			String body;
			try {
				if (!credentials.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
					status = 401;
					body = "Unauthorized";
				} else {
					synchronized (root) {
						body = answer(exchange);
					}
					if (body == null) {
						status = 404;
						body = "HTTP Status 404 - " + exchange.getRequestURI().getPath() + " was not found";
					}
				}
			} catch (Exception exception) {
				status = 400;
				body = "Bad request: " + exception.getMessage();
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.out.println("Crowd server stand-in listening on http://localhost:" + args[0]);
	}

	/** The XML answer to the request, or null when it names nothing that is here. */
	static String answer(HttpExchange exchange) throws Exception {
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		String search = query == null ? "" : query.replaceFirst("^search=", "");
		if (!path.startsWith(PATH)) {
			return null;
		}
		String[] parts = path.substring(PATH.length()).split("/");
		if (parts[0].isEmpty()) {
			return list("directories", children(root, "directory").stream());
		}
		Element directory = find(root, "directory", parts[0]);
		if (directory == null || parts.length == 1) {
			return directory == null ? null : xml(directory, "");
		}
		String kind = parts[1];
		if (!FIELDS.containsKey(kind) || kind.equals("directory")) {
			return null;
		}
		if (parts.length == 2 && method.equals("POST") && kind.equals("user")) {
			Element created = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(exchange.getRequestBody()).getDocumentElement();
			Element user = root.getOwnerDocument().createElement("user");
			for (String field : FIELDS.get("user")) {
				user.setAttribute(field, created.getElementsByTagName(field).item(0).getTextContent().trim());
			}
			user.setAttribute("password", created.getElementsByTagName("password").item(0).getTextContent());
			directory.appendChild(user);
			return xml(user, "");
		}
		if (parts.length == 2) {
			return list(kind + "s", children(directory, kind).stream()
					.filter(item -> item.getAttribute(FIELDS.get(kind)[0]).contains(search)));
		}
		Element item = find(directory, kind, parts[2]);
		if (item == null) {
			return null;
		}
		Stream<Element> memberships = children(directory, "group").stream()
				.filter(group -> find(group, "member", parts[2]) != null);
		if (parts.length == 3 && method.equals("DELETE") && kind.equals("user")) {
			directory.removeChild(item);
			memberships.forEach(group -> group.removeChild(find(group, "member", parts[2])));
			return "";
		}
		if (!method.equals("GET")) {
			return null;
		}
		if (parts.length == 3) {
			return xml(item, kind.equals("user") ? "" : "<members>" + children(item, "member").stream()
					.map(member -> "<user>" + escape(member.getAttribute("name")) + "</user>")
					.collect(Collectors.joining()) + "</members>");
		}
		if (parts.length == 4 && kind.equals("user") && parts[3].equals("memberships")) {
			return list("groups", memberships);
		}
		return null;
	}

	/** The element as XML: its fields, in order, as child elements, then the extra XML. */
	static String xml(Element item, String extra) {
		String tag = item.getTagName();
		StringBuilder xml = new StringBuilder("<" + tag + ">");
		for (String field : FIELDS.get(tag)) {
			xml.append("<" + field + ">" + escape(item.getAttribute(field)) + "</" + field + ">");
		}
		return xml + extra + "</" + tag + ">";
	}

	static String list(String tag, Stream<Element> items) {
		return "<" + tag + ">" + items.map(item -> xml(item, "")).collect(Collectors.joining()) + "</" + tag + ">";
	}

	static String escape(String value) {
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static List<Element> children(Element parent, String tag) {
		List<Element> list = new ArrayList<>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && child.getNodeName().equals(tag)) {
				list.add((Element) child);
			}
		}
		return list;
	}

	/** The child with that tag whose first field (its name) is the value, or null. */
	static Element find(Element parent, String tag, String value) {
		return children(parent, tag).stream().filter(child -> child.getAttribute(FIELDS.get(tag)[0])
				.equals(value)).findFirst().orElse(null);
	}
}

/*
 * Sends requests to a REST API over HttpURLConnection and turns the XML answers into indented
 * text. Each request URL is the --server value followed by two subclass-supplied pieces, the
 * request and its parameters. The response body is stored in lastResponse and returned. A status
 * of 400 or more, or any I/O failure, becomes a RemoteRestException, or the not-found subtype when
 * the body contains the error key. getValueExpandChildren parses only the stored body, so it must
 * follow the request whose answer it reads. Subclasses set headers through
 * setConnectionProperties, and setBasicAuthentication is available for that.
 */
package org.ellaria.common.cli;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A client of a remote server's REST API that answers in XML.
 */
public abstract class AbstractRestClient extends AbstractRemoteClient {
	public enum RequestType {
		GET, POST, DELETE
	}

	/**
	 * Holds the body of the latest response, error bodies included; before any request it is
	 * empty, which the XML parser rejects.
	 */
	private String lastResponse = "";

	public String restRequest(String request, String parameters) throws ClientException,
			RemoteRestException {
		return restRequest(RequestType.GET, request, parameters, null);
	}

	/**
	 * Sends the request, with data as an XML body when it is not null, and keeps the body of the
	 * response for getValueExpandChildren.
	 */
	public String restRequest(RequestType type, String request, String parameters, String data)
			throws ClientException, RemoteRestException {
		// The pieces are joined with no separators, so each must bring its own slashes and the
		// parameters their own leading query mark.
		String url = getRequiredString("server") + getDefaultServiceExtension()
				+ getActionQualifier() + request + parameters;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(type.name());
			setConnectionProperties(connection);
			// Only a request with a body turns on output; the one-argument form passes null, so
			// its GET sends none.
			if (data != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/xml");
				try (OutputStream body = connection.getOutputStream()) {
					body.write(data.getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection.getResponseCode();
			// A status below 400 reads the normal stream; otherwise getErrorStream is used, and it
			// can return null when the server sent no body, which leaves lastResponse empty.
			InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			lastResponse = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
			if (status >= 400) {
				String message = type + " " + url + " failed with status " + status + ": " + lastResponse;
				// The not-found subtype is chosen by the body's content, not by the status: a 404
				// body without the key gives the base type.
				if (lastResponse.contains(getErrorKey())) {
					throw new RemoteResourceNotFoundException(message);
				}
				throw new RemoteRestException(message);
			}
			return lastResponse;
		} catch (IOException exception) {
			throw new RemoteRestException(type + " " + url + " failed: " + exception);
		}
	}

	protected void setBasicAuthentication(URLConnection connection) {
		String credentials = getString("user") + ":" + getString("password");
		connection.setRequestProperty("Authorization", "Basic "
				+ Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * The child elements of the first element named key in the last response, one a line: "name:
	 * text" for a leaf, and a nested element's name with its children indented under it.
	 */
	protected String getValueExpandChildren(String key) throws RemoteRestException {
		try {
			Node node = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(lastResponse)))
					.getElementsByTagName(key).item(0);
			StringBuilder result = new StringBuilder();
			if (node != null) {
				expandChildren(node, "", result);
			}
			return result.toString();
		} catch (ParserConfigurationException | SAXException | IOException exception) {
			throw new RemoteRestException("Cannot read the response: " + exception.getMessage());
		}
	}

	private static void expandChildren(Node node, String indent, StringBuilder result) {
		// Only element children are printed; whitespace text and comment nodes are skipped.
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				result.append(indent + child.getNodeName());
				// An element with no element descendants is a leaf, e.g. under key,
				// <group><name>a</name></group> gives "group\n" and then "  name: a\n" one level
				// deeper.
				if (((Element) child).getElementsByTagName("*").getLength() == 0) {
					result.append(": " + child.getTextContent().trim() + "\n");
				} else {
					result.append("\n");
					expandChildren(child, indent + "  ", result);
				}
			}
		}
	}

	protected abstract String getDefaultServiceExtension();

	protected abstract String getActionQualifier();

	protected abstract void setConnectionProperties(URLConnection connection);

	protected abstract String getErrorKey();
}

/*
 * Starts a Jetty server that serves the real webapp on a free loopback port before each test and
 * stops it afterwards. The tests speak to it only through form POSTs: /query starts a query and
 * /result fetches its result set by the same query id. Each request carries a signed identity XML
 * built by TestKeys, and the webapp decides which signers and usernames it accepts.
 */
package org.jalvivik.node.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.jalvivik.node.Node;
import org.jalvivik.node.NodeRegistry;
import org.jalvivik.tools.crypto.TestKeys;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NodeServletTest {

	/**
	 * Identities signed with the webapp's own node keystore are the ones the tests expect to be
	 * accepted.
	 */
	private static final String NodeKeystore = "src/main/webapp/WEB-INF/node.p12";

	/**
	 * Port 0 makes the operating system pick a free port; post reads the actual port from the
	 * first connector.
	 */
	private final Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
	private final WebAppContext webApp = new WebAppContext("src/main/webapp", "/");
	private final String alice = TestKeys.signedIdentityXML("alice", NodeKeystore, "node");

	@Before
	public void start() throws Exception {
		// With parent-first class loading, the webapp shares the test's NodeRegistry class, so the
		// static registry read in stoppingTheWebAppDestroysTheNodesCache is the one the webapp
		// fills.
		webApp.setParentLoaderPriority(true);
		server.setHandler(webApp);
		server.start();
	}

	@After
	public void stop() throws Exception {
		server.stop();
	}

	/** @return the response's status code, a newline, and its body */
	private String post(final String path, final String... namesAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		// Arguments are read as name/value pairs; an odd count throws when the missing value is
		// read.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.append(namesAndValues[i]).append('=').append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8")).append('&');
		}
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		int code = connection.getResponseCode();
		// For codes of 400 and above, getInputStream throws, so the body is read from the error
		// stream. The "\\A" delimiter makes the whole body one token; an empty body would make
		// next() throw.
		try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return code + "\n" + new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	private String query(final String type, final String identity, final String criteria) throws Exception {
		// The query id is always "q1", so later /result calls must use that id.
		return post("/query", "type", type, "queryId", "q1", "identity", identity, "criteria", criteria);
	}

	@Test
	public void answersADiscoveryQueryWithTheNodesSnapshot() throws Exception {
		// The query runs asynchronously: /query only confirms the start, and the answer is fetched
		// separately.
		assertEquals("200\nQueryStarted", query("Discovery", alice, "<discoveryCriteria/>"));
		String resultSet = post("/result", "queryId", "q1", "identity", alice);
		assertTrue(resultSet, resultSet.startsWith("200\n<?xml"));
		assertTrue(resultSet, resultSet.contains("<complete>true</complete><nodeCount>1</nodeCount>"));
		// The discovery result is embedded as escaped XML, and it reports localhost:8080 rather
		// than the port the test connects on.
		assertTrue(resultSet, resultSet.contains("&lt;nodeURL&gt;http://localhost:8080/&lt;/nodeURL&gt;"));
		assertTrue(resultSet, resultSet.contains("&lt;entry&gt;&lt;key&gt;Discovery&lt;/key&gt;&lt;value&gt;Ready"));
	}

	@Test
	public void refusesMistakes() throws Exception {
		// An unknown type, criteria of the wrong kind and an unparseable identity each get 400.
		assertTrue(query("Nope", alice, "").startsWith("400\n"));
		assertTrue(query("Discovery", alice, "<oops/>").startsWith("400\n"));
		assertTrue(query("Discovery", "<identity>", "<discoveryCriteria/>").startsWith("400\n"));
		// Before any query with this id exists, asking for its result gets 404.
		assertTrue(post("/result", "queryId", "q1", "identity", alice).startsWith("404\n"));
		query("Discovery", alice, "<discoveryCriteria/>");
		String stranger = TestKeys.signedIdentityXML("alice", TestKeys.StrangerKeystore(), "mallory");
		// A signature from a different keystore is refused with its own message, while bob's
		// signature is valid but he did not start q1, so he gets 403.
		assertTrue(post("/result", "queryId", "q1", "identity", stranger).contains("Signature was invalid"));
		String bob = TestKeys.signedIdentityXML("bob", NodeKeystore, "node");
		assertTrue(post("/result", "queryId", "q1", "identity", bob).startsWith("403\n"));
	}

	@Test
	public void stoppingTheWebAppDestroysTheNodesCache() throws Exception {
		// Stopping the webapp must destroy the node's cache and remove the node from the static
		// registry.
		Node node = NodeRegistry.getNodes().get(0);
		webApp.stop();
		assertTrue(node.getCache().isDestroyed());
		assertTrue(NodeRegistry.getNodes().isEmpty());
	}
}

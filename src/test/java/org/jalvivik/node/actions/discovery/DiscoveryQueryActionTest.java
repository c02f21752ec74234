/*
 * Runs DiscoveryQueryAction end to end and checks the DiscoveryResult it produces. Each case
 * unmarshals criteria, performs the action in a QueryContext and parses the returned XML back
 * through JAXB. The PKITool singleton is configured with the test keystore before every case,
 * because every result carries the node certificate read from it.
 */
package org.jalvivik.node.actions.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;

import org.jalvivik.message.serializer.SerializationException;
import org.jalvivik.node.AbstractQueryAction;
import org.jalvivik.node.NodeContext;
import org.jalvivik.node.QueryActionMap;
import org.jalvivik.node.QueryContext;
import org.jalvivik.node.actions.discovery.DiscoveryResult.QueryActionState;
import org.jalvivik.tools.JAXBUtils;
import org.jalvivik.tools.config.EndpointConfig;
import org.jalvivik.tools.config.NodeConfig;
import org.jalvivik.tools.config.QueryTypeConfig;
import org.jalvivik.tools.config.RoutingTable;
import org.jalvivik.tools.config.RoutingTableConfig;
import org.jalvivik.tools.crypto.PKITool;
import org.jalvivik.tools.crypto.signature.CertID;
import org.junit.Before;
import org.junit.Test;

public class DiscoveryQueryActionTest {

	private final DiscoveryQueryAction action = new DiscoveryQueryAction();

	@Before
	public void setUp() {
		// Done before each test because withoutNodeContextDescribesOnlyTheCertificate points the
		// shared singleton at a missing keystore, and that setting would otherwise carry into
		// later tests.
		PKITool.getInstance().configure("src/test/resources/test-node.p12", "changeit", "node");
	}

	/**
	 * Parsing the returned XML makes assertions check what a client would read, not the action's
	 * in-memory object.
	 */
	private DiscoveryResult discover(final NodeContext nodeContext) throws Exception {
		String xml = action.perform(new QueryContext(nodeContext), action.unmarshal("<discoveryCriteria/>"));
		return (DiscoveryResult) JAXBUtils.unmarshal(xml, DiscoveryResult.class);
	}

	@Test
	public void describesTheNode() throws Exception {
		RoutingTableConfig routing = new RoutingTableConfig(Arrays.asList(new EndpointConfig("http://child:8080/")));
		// Three states are covered: "Discovery" is registered and expected Ready, "Slow" is
		// registered with isReady false, and "Missing" is configured but never registered, so it
		// is expected Unknown.
		NodeConfig config = new NodeConfig(1000L, Arrays.asList(new QueryTypeConfig("Discovery"),
				new QueryTypeConfig("Slow"), new QueryTypeConfig("Missing")));
		QueryActionMap queryMap = new QueryActionMap();
		queryMap.register("Discovery", action);
		queryMap.register("Slow", new AbstractQueryAction<String>() {
			public String perform(QueryContext context, String criteria) { return ""; }
			public String unmarshal(String criteria) { return criteria; }
			public boolean isReady() { return false; }
		});
		CertID id = new CertID(BigInteger.TEN, "http://node:8080/");

		DiscoveryResult result = discover(new NodeContext(id, "http://node:8080/", config, new RoutingTable(routing), queryMap));

		assertEquals(id, result.getNodeID());
		assertEquals("http://node:8080/", result.getNodeURL());
		assertEquals(1000L, result.getNodeConfig().getCacheTTL());
		assertEquals(routing, result.getRoutingTableConfig());
		assertEquals(PKITool.getInstance().getMyX509(), result.getX509Data());
		assertEquals(QueryActionState.Ready, result.getQueryActionStates().get("Discovery"));
		assertEquals(QueryActionState.NotReady, result.getQueryActionStates().get("Slow"));
		assertEquals(QueryActionState.Unknown, result.getQueryActionStates().get("Missing"));
	}

	@Test
	public void withoutNodeContextDescribesOnlyTheCertificate() throws Exception {
		DiscoveryResult result = discover(null);
		assertNull(result.getNodeID());
		assertTrue(result.getQueryActionStates().isEmpty());
		assertNotNull(result.getX509Data());

		// A keystore path that does not exist must yield a result without certificate data rather
		// than an exception.
		PKITool.getInstance().configure("missing.p12", "changeit", "node");
		assertNull(discover(null).getX509Data());
	}

	@Test(expected = SerializationException.class)
	public void badCriteriaAreRefused() {
		action.unmarshal("<notCriteria/>");
	}

	@Test
	public void resultsCompareByValue() throws Exception {
		// Only the URL and an empty routing table are set; two separate runs must produce equal
		// results, which requires DiscoveryResult to compare by value.
		NodeContext nodeContext = new NodeContext(null, "u", null,
				new RoutingTable(new RoutingTableConfig(Collections.<EndpointConfig>emptyList())), null);
		assertEquals(discover(nodeContext), discover(nodeContext));
	}
}

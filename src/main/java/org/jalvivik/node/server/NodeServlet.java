/*
 * NodeServlet runs one node inside a servlet container. init points the shared PKITool at the
 * keystore, builds the node ID from the certificate serial and the node URL, and reads the node
 * config and routing table XML from files in the web app. It then registers a Discovery action and
 * records the node in NodeRegistry. doPost reads the caller's Identity from XML. On the /result
 * path it answers the cached result set as XML; on any other path it runs the query and answers
 * the status name as plain text. Cache errors and bad input become HTTP error codes.
 */
package org.jalvivik.node.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

import org.jalvivik.message.serializer.SerializationException;
import org.jalvivik.node.Node;
import org.jalvivik.node.NodeContext;
import org.jalvivik.node.NodeRegistry;
import org.jalvivik.node.QueryActionMap;
import org.jalvivik.node.UnknownQueryTypeException;
import org.jalvivik.node.actions.discovery.DiscoveryQueryAction;
import org.jalvivik.node.cache.CacheException;
import org.jalvivik.node.cache.QueryNotFoundException;
import org.jalvivik.tools.JAXBUtils;
import org.jalvivik.tools.Util;
import org.jalvivik.tools.config.ConfigException;
import org.jalvivik.tools.config.NodeConfig;
import org.jalvivik.tools.config.RoutingTable;
import org.jalvivik.tools.config.RoutingTableConfig;
import org.jalvivik.tools.crypto.PKITool;
import org.jalvivik.tools.crypto.signature.CertID;
import org.jalvivik.tools.crypto.signature.Identity;

/**
 * The node in a servlet container: init builds the node from the settings in web.xml and
 * registers it; POST /query runs a query, POST /result answers its result set as XML.
 */
public final class NodeServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private Node node;

	@Override
	public void init() throws ServletException {
		try {
			// The keystore must be configured before getMyCertificate on the next lines, or
			// loading the keystore throws ConfigException.
			PKITool.getInstance().configure(settingPath("keystore"), getInitParameter("keystorePassword"),
					getInitParameter("keystoreAlias"));
			String nodeURL = getInitParameter("nodeURL");
			// The certificate's serial number plus the node URL form the node's CertID. Two nodes
			// sharing a certificate stay distinct only through their URLs.
			CertID nodeID = new CertID(PKITool.getInstance().getMyCertificate().getSerialNumber(), nodeURL);
			NodeConfig nodeConfig = (NodeConfig) JAXBUtils.unmarshal(readSetting("nodeConfig"), NodeConfig.class);
			RoutingTable routingTable = new RoutingTable(
					(RoutingTableConfig) JAXBUtils.unmarshal(readSetting("routingTable"), RoutingTableConfig.class));
			QueryActionMap queryMap = new QueryActionMap();
			// Discovery is the only type registered. Any other type sent to a query request fails
			// with UnknownQueryTypeException, which is answered as a 400.
			queryMap.register("Discovery", new DiscoveryQueryAction());
			node = new Node(new NodeContext(nodeID, nodeURL, nodeConfig, routingTable, queryMap));
			NodeRegistry.register(node);
		} catch (ConfigException | JAXBException | IOException ex) {
			// An init failure surfaces as ServletException, which per the servlet spec keeps the
			// container from putting this servlet into service.
			throw new ServletException("Could not start the node: " + ex, ex);
		}
	}

	private final String settingPath(final String name) {
		// Init parameters hold paths inside the web app; getRealPath turns each one into a file
		// system path.
		return getServletContext().getRealPath(getInitParameter(name));
	}

	private final String readSetting(final String name) throws IOException {
		// Settings files are decoded as UTF-8 before JAXB parses them.
		return new String(Files.readAllBytes(Paths.get(settingPath(name))), StandardCharsets.UTF_8);
	}

	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
		try {
			String identityXML = request.getParameter("identity");
			// A missing identity parameter throws IllegalArgumentException, which the handler
			// below answers with 400.
			Util.guardNotNull(identityXML);
			Identity identity = (Identity) JAXBUtils.unmarshal(identityXML, Identity.class);
			String queryId = request.getParameter("queryId");
			// Only /result reads results; every other servlet path is handled as a query request.
			if ("/result".equals(request.getServletPath())) {
				String xml = JAXBUtils.marshalToString(node.getCache().getResult(queryId, identity));
				response.setContentType("application/xml");
				response.getWriter().write(xml);
			} else {
				String status = node.query(request.getParameter("type"), queryId, identity,
						request.getParameter("criteria")).name();
				response.setContentType("text/plain");
				response.getWriter().write(status);
			}
		} catch (QueryNotFoundException ex) {
			// An unknown query ID gives 404, other cache refusals give 403, and unknown types or
			// bad arguments give 400.
			response.sendError(HttpServletResponse.SC_NOT_FOUND, ex.getMessage());
		} catch (CacheException ex) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN, ex.getMessage());
		} catch (UnknownQueryTypeException | SerializationException | IllegalArgumentException ex) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
		} catch (JAXBException ex) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Bad identity XML: " + ex);
		}
	}
}

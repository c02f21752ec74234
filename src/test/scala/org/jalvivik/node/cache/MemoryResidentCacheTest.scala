/*
 * Exercises MemoryResidentCache through the Cache operations by replaying one query, "q" from
 * alice, as results and broadcast reports arrive from a small tree of nodes: root, a, b and c. The
 * helpers build QueryInfo paths, Result objects and BroadcastResults, and each test then checks
 * counts, completion, the single completion signal, failures or node counts. Other tests cover
 * routing loops, duplicate failure reports, TTL expiry, swapping the signaller and the refusal of
 * identities other than alice's signed one. The cache and the completed buffer are instance
 * fields, so JUnit gives every test fresh ones.
 */
package org.jalvivik.node.cache

import java.io.IOException
import java.math.BigInteger
import java.util.Collections

import org.jalvivik.message._
import org.jalvivik.tools.config.{EndpointConfig, NodeConfig}
import org.jalvivik.tools.crypto.PKITool
import org.jalvivik.tools.crypto.TestKeys._
import org.jalvivik.tools.crypto.signature.{CertID, Identity}
import org.junit.Assert._
import org.junit.{Before, Test}

import scala.collection.JavaConverters._
import scala.collection.mutable

class MemoryResidentCacheTest {
  private def id(serial: Int, name: String) = new CertID(BigInteger.valueOf(serial), name)
  private val root = id(1, "http://root/")
  private val a = id(2, "http://a/")
  private val b = id(3, "http://b/")
  private val c = id(4, "http://c/")
  /**
   * Signed with the trusted keystore's "alice" key, so it passes the signature checks that the
   * forged identities in the refusal test fail.
   */
  private val alice = identity(signedIdentityXML("alice", TrustedKeystore, "alice"))
  /**
   * Collects every signalled query ID in order, so comparing it with Seq("q") proves the signal
   * came exactly once.
   */
  private val completed = mutable.Buffer[String]()
  private val signaller = new QueryCompletionSignaller {
    override def signalCompletionOf(queryId: String, cache: Cache): Unit = completed += queryId
  }
  /**
   * The TTL is the only setting the tests vary: 60000 for the shared cache and 1 for the expiry
   * test.
   */
  private def newCache(ttl: Long) = new MemoryResidentCache(root, new NodeConfig(ttl, Collections.emptyList()), signaller)
  private val cache = newCache(60000L)

  /**
   * An empty path is the root's own view of query q; info(root, a, c) is c's response reached
   * through root and then a.
   */
  private def info(path: CertID*) = new QueryInfo("q", alice, path.asJava)
  private def result(node: CertID) = new Result(node, node.getName, "<r/>")
  private def sent(node: CertID, statuses: StatusCode*) =
    // A successful send, where the AckNack carries the statuses the receiving node reported and
    // there is no cause.
    new BroadcastResult(new EndpointConfig(node.getName), new AckNack(node, statuses.asJava), null)
  /**
   * A send with no AckNack; errors pass a cause, while timeouts pass null.
   */
  private def failed(address: String, cause: Throwable) = new BroadcastResult(new EndpointConfig(address), null, cause)
  private def broadcast(from: CertID, successes: Seq[BroadcastResult], errors: Seq[BroadcastResult] = Nil,
                        timeouts: Seq[BroadcastResult] = Nil) =
    new BroadcastResults(from.getName, successes.asJava, errors.asJava, timeouts.asJava)
  private def started(queryInfo: QueryInfo, broadcastResults: BroadcastResults) =
    // The broadcasting node itself reports both starting the query and broadcasting it onward.
    cache.expectResponse(queryInfo, Set(StatusCode.QueryStarted, StatusCode.BroadcastStarted).asJava, broadcastResults)

  @Before def setUp(): Unit = PKITool.getInstance.configure(TrustedKeystore, Password, "node")

  @Test def gathersResponsesAlongTheirPathsUntilComplete(): Unit = {
    cache.initQuery(info())
    cache.aggregate(info(), result(root))
    // Root sends to a, which broadcasts on, and to b, which only starts the query; e fails with an
    // IOException and t times out, and root is still told to propagate.
    assertEquals(PropagationFlag.ShouldPropagate, started(info(), broadcast(root,
      Seq(sent(a, StatusCode.QueryStarted, StatusCode.BroadcastStarted), sent(b, StatusCode.QueryStarted)),
      Seq(failed("http://e/", new IOException("refused"))), Seq(failed("http://t/", null)))))
    cache.aggregate(info(root, b), result(b))
    assertEquals(4, cache.countResponses("q"))
    // hasUpdate is true only when more nodes than the given number have responded: 4 is more than
    // 3 but not more than 4.
    assertTrue(cache.hasUpdate("q", 3))
    assertFalse(cache.hasUpdate("q", 4))

    // a reports its own broadcast to c, so c joins the nodes the query waits for.
    started(info(root, a), broadcast(a, Seq(sent(c, StatusCode.QueryStarted))))
    cache.aggregate(info(root, a), result(a))
    // a's answer alone does not complete the query while c is outstanding, and no signal has been
    // sent yet.
    assertFalse(cache.isComplete("q"))
    assertTrue(completed.isEmpty)
    cache.aggregate(info(root, a, c), result(c))
    assertTrue(cache.isComplete("q"))
    assertEquals(Seq("q"), completed)

    // getResultNoDelete leaves the query stored, so getResult can still find it below.
    val kept = cache.getResultNoDelete("q", alice)
    assertEquals(Set(root, a, b, c), kept.getResults.asScala.map(_.getNodeID).toSet)
    // Failure messages name the endpoint address, and only the error carries its cause's message.
    assertEquals(Seq("Error broadcasting to node at EndpointConfig [address=http://e/]: refused",
      "Timed out broadcasting to node at EndpointConfig [address=http://t/]"), kept.getFailures.asScala.map(_.getMessage))
    assertNull(kept.getNodeCount)
    // getResult on a complete query removes it from the result store.
    assertTrue(cache.getResult("q", alice).isComplete)
    assertFalse(cache.getResultStore.containsQueryId("q"))
  }

  @Test def routingLoopStopsPropagationAndEmptyAnswersCountAsNodes(): Unit = {
    cache.initQuery(info())
    // A RoutingLoop status from a stops propagation, while b acknowledges with no statuses.
    assertEquals(PropagationFlag.ShouldNotPropagate, started(info(), broadcast(root,
      Seq(sent(a, StatusCode.RoutingLoop), sent(b)))))
    cache.aggregate(info(), result(root))
    // b reports no statuses and broadcasts nowhere, which still settles it as a responding node.
    cache.expectResponse(info(root, b), Collections.emptySet(), broadcast(b, Nil))
    val resultSet = cache.getResultNoDelete("q", alice)
    assertTrue(resultSet.isComplete)
    assertTrue(resultSet.getFailures.isEmpty)
    // Root and b make two nodes; a, which hit the loop, is not counted.
    assertEquals(Integer.valueOf(2), resultSet.getNodeCount)
  }

  @Test def failedNodesBecomeFailures(): Unit = {
    cache.initQuery(info())
    cache.expectResponse(info(), Collections.singleton(StatusCode.QueryActionFailed), broadcast(root,
      Seq(sent(a, StatusCode.QueryActionFailed), sent(a, StatusCode.QueryActionFailed))))
    // Each failed node appears once, root then a, although a's failure was reported twice.
    assertEquals(Seq(root, a), cache.getResultNoDelete("q", alice).getFailures.asScala.map(_.getNodeID))
  }

  @Test def newSignallerKeepsStoredQueries(): Unit = {
    cache.initQuery(info())
    // The cache returned for the new signaller still holds q, with no responses yet.
    assertEquals(0, cache.withQueryCompletionSignaller(signaller).countResponses("q"))
  }

  @Test def expiresQueriesAfterTheirTTL(): Unit = {
    val shortLived = newCache(1L)
    shortLived.initQuery(info())
    Thread.sleep(1100L)
    // A call on the cache comes between the sleep and the check, and the test expects q gone after
    // it.
    shortLived.countResponses("q")
    assertFalse(shortLived.getResultStore.containsQueryId("q"))
  }

  private def assertRefused(requestor: Identity, message: String): Unit =
    try {
      cache.getResult("q", requestor)
      // fail throws an AssertionError, not a CacheException, so it escapes the catch below.
      fail("Expected a refusal for " + requestor.getUsername)
    } catch {
      case e: CacheException => assertTrue(e.getMessage, e.getMessage.contains(message))
    }

  @Test def refusesIdentitiesThatAreNotTheRequestorsSigned(): Unit = {
    cache.initQuery(info())
    // Unsigned XML, a username altered after signing, and a signature from the stranger keystore
    // are all refused as invalid signatures.
    assertRefused(identity("<identity><username>alice</username></identity>"), "Signature was invalid")
    val changed = signedIdentityXML("alice", TrustedKeystore, "alice").replace(">alice<", ">alicia<")
    assertRefused(identity(changed), "Signature was invalid")
    assertRefused(identity(signedIdentityXML("alice", StrangerKeystore, "mallory")), "Signature was invalid")
    // A valid signature by alice's key over username bob is refused for naming a different user.
    assertRefused(identity(signedIdentityXML("bob", TrustedKeystore, "alice")), "issued by a different user")
  }

  @Test(expected = classOf[QueryNotFoundException]) def unknownQueryIsNotFound(): Unit =
    cache.getResult("unknown", alice)
}

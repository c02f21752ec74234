package org.jalvivik.node.cache

import java.math.BigInteger
import org.jalvivik.message._
import org.jalvivik.tools.config.EndpointConfig
import scala.collection.JavaConverters._
import org.jalvivik.tools.crypto.signature.{Identity, CertID}

/**
 * The root can be replaced after construction, so every read and write of it goes through this
 * instance's lock.
 */
final case class QueryState(private var _root: ResponseNode, private[cache] val requestorId: Identity) {

  /**
   * Creates a query state.
   * @param rootId could be null if the results of this node aren't known yet.
   */
  def this(rootId: CertID, requestorId: Identity) = this(new ResponseNode(Option(rootId)), requestorId)

  def root = synchronized { _root }

  def root_=(newRoot: ResponseNode): Unit = synchronized { _root = newRoot }

  def timestamp = iterator.map { _.timestamp }.max

  def isExpired(maxAgeInMillis: Long) = root.isExpired(maxAgeInMillis)

    def size = synchronized { iterator.size }

    private[cache] def iterator = synchronized { root.iterator }

  /**
   * Whether this tree is completely filled-out.
   */
  def isComplete = synchronized { root.isComplete }

  private[cache] def buildTree(queryInfo: QueryInfo) = QueryState.overlay(root, queryInfo.getRoutedByNodes.asScala.toSeq)

  /**
   * buildTree adds missing nodes to the shared tree, so it has to run under the same lock as the
   * write that follows.
   */
  def addResponse(queryInfo: QueryInfo, response: Response): Unit = synchronized { // todo last updated time
    val leaf = buildTree(queryInfo)
    doAddResponse(leaf, queryInfo, response)
  }

  private def doAddResponse(leafResponseNode: ResponseNode, queryInfo: QueryInfo, response: Response): Unit = synchronized {
    val isForThisNode = response match {
      case nonNullResponse: Response =>
        // todo check that queryId matches?

        // Only store the payload if the response is for this node.
        leafResponseNode.id map { nonNullResponse.isFor } getOrElse false
      // A null response counts as addressed to this node, and Option(null) stores None, which
      // clears any earlier payload.
      case _ => true // a null response clears the payload
    }
    if (isForThisNode) leafResponseNode.value = Option(response)
  }

  /**
    * Update the expect children for queryInfo's node ID, plus add children for those that have errored.
    */
  def setExpectations(queryInfo: QueryInfo, statuses: Set[StatusCode], broadcastResults: BroadcastResults): PropagationFlag = synchronized {
    case class UrlAndAck(url: String, ackNack: AckNack)
    def downstreamBroadcastPerformed(ack: AckNack) = ack.getStatuses contains StatusCode.BroadcastStarted

    val ackNacks = broadcastResults.getSuccesses.asScala.toSeq map { s => UrlAndAck(s.getEndpoint.getAddress, s.getAckNack) }
    val (oks, notOks) = ackNacks partition { _.ackNack.isOk }

    val leaf = buildTree(queryInfo)

    val senderPerformedQuery = statuses contains StatusCode.QueryStarted
    val senderReturnedError = statuses exists { _.isError }
    // An error status wins over QueryStarted. A sender that neither failed nor started the query
    // gets an EmptyResponse, so its node still counts as answered.
    val responseForThisNode: Option[Response] = if (senderReturnedError)
        Some(new Failure(leaf.id getOrElse {
          throw new CacheException("Illegal state: doing addResponse for a node without an Id")
        }, broadcastResults.getUrl, s"Status codes: $statuses"))
      else if (senderPerformedQuery) None
      else Some(new EmptyResponse(leaf.id getOrElse {
        throw new CacheException("Illegal state: doing addResponse for a node without an Id")
      }))

    responseForThisNode foreach { response => doAddResponse(leaf, queryInfo, response) }

    // Now store the query state and add all children
    leaf.expectedChildren = Some(QueryState.determineNumberOfExpectedChildren(broadcastResults, notOks map { _.ackNack }))

    oks foreach { case UrlAndAck(url, ok) =>
      val origin = ok.getOrigin
      if (!(leaf hasChild origin)) {
        // A child that started its own broadcast has an unknown number of children (None).
        // Otherwise Some(0) marks it as a finished leaf.
        val expectedChildren = if (downstreamBroadcastPerformed(ok)) None else Some(0)
        // This check keeps the leaf from being added as a child of itself when the ack comes from
        // its own id.
        if (!leaf.hasId(origin)) leaf.addChild(new ResponseNode(Option(origin), None, expectedChildren, Seq.empty))
      }
    }

    @annotation.tailrec
    def loop(nacks: Seq[UrlAndAck]): Boolean = {
      nacks match {
        // Nacks are taken in order, and the first loop nack stops the walk, so later nacks are not
        // turned into failure children.
        case UrlAndAck(url, nack) +: rest if !QueryState.isLoop(nack) =>
          val origin = nack.getOrigin
          if (!(leaf hasChild origin) && !QueryState.isLoop(nack)) {
            val errorStatuses = nack.getStatuses.asScala filter { _.isError }
            leaf.addChild(QueryState.completeNode(origin, new Failure(origin, url,
              s"Error reported by node with ID $origin: error codes: $errorStatuses")))
          }
          loop(rest)
        case UrlAndAck(_, nack) +: _ if QueryState.isLoop(nack) => true
        case Nil => false // Exhausted all the results, now safe to propagate
      }
    }
    val anyLoops = loop(notOks)
    
    // Add errors and timeouts
    if (!anyLoops) {
      QueryState.addChildrenForFailures(leaf,
        broadcastResults.getErrors.asScala) { (endpoint, failure) =>
          s"Error broadcasting to node at $endpoint: ${if (failure.getCause == null) "" else failure.getCause.getMessage}" }
      QueryState.addChildrenForFailures(leaf, broadcastResults.getTimeouts.asScala) { (endpoint, _) => s"Timed out broadcasting to node at $endpoint" }
    }

    if (anyLoops) PropagationFlag.ShouldNotPropagate else PropagationFlag.ShouldPropagate
  }

  def toResultSet(queryId: String): ResultSet = synchronized {
    val responses = iterator.flatMap { _.value }.toSeq
    // Filter out any empty responses from the result set.  Also, as soon as we get a payload for a node, the empty response becomes irrelevant, so filter it out.
    val nonEmptyResponses = responses filter { !_.isInstanceOf[EmptyResponse] }
    val (resultResponses, failureResponses) = nonEmptyResponses partition { _.isValid }

    val complete = isComplete
    // A node count is only reported when the tree is complete and no failures came back; otherwise
    // the count is null.
    val numberOfNodesOnNetworkIsKnown = complete && failureResponses.isEmpty

    ResultSet.of(queryId, complete,
      if (numberOfNodesOnNetworkIsKnown) Integer.valueOf(responses.size) else null,
      (resultResponses collect { case result: Result => result }).asJava,
      (failureResponses collect { case failure: Failure => failure }).asJava)
  }
}

object QueryState {
  /**
    * Returns the last node in the path.  Leading path entries that match the tree's root are skipped; the remaining entries are
    * followed through existing children, and any missing ones are added onto the end.
    */
  @annotation.tailrec
  def overlay(tree: ResponseNode, path: Seq[CertID]): ResponseNode = {
    (tree.id, path.headOption) match {
      // Leading path ids equal to the root id are all skipped. With root A, the path [A, A, B]
      // follows only B under A.
      case (Some(rootId), Some(rootNode)) if rootId == rootNode => overlay(tree, path.drop(1)) // try the next possible correlation
      case _ =>
        // OK, the first node of the path does not correspond to an existing node in the tree.  Therefore create nodes from here on to follow the path.
        @annotation.tailrec def recurNode(cursor: ResponseNode, remainingNodes: Seq[CertID]): ResponseNode = {
          remainingNodes match {
            case first +: rest => recurNode(
              cursor getChild first match {
                case Some(child) => child
                // addChild returns the new child, which becomes the cursor for the rest of the
                // path.
                case None => cursor.addChild(first)
              }, rest)
            case _ => cursor // done!
          }
        }
        recurNode(tree, path)
    }
  }

  private[cache] def isLoop(ack: AckNack) = ack.getStatuses contains StatusCode.RoutingLoop

  private[cache] def determineNumberOfExpectedChildren(broadcastResults: BroadcastResults, notOkAcks: Seq[AckNack]): Int = {
    val numLoops = notOkAcks count isLoop
    val numBroadcastTo = broadcastResults.getTotalBroadcastTo
    numBroadcastTo - numLoops
  }

  private[cache] def completeNode(id: CertID, payload: Response) = new ResponseNode(Option(id), Option(payload), Some(0), Seq.empty)

  /**
   * Failure children for endpoints without a known certificate use serial -1 plus the address as
   * their id. Repeated failures for one address therefore collapse into a single child.
   */
  private[cache] val unknownNodeCertSerial = BigInteger.valueOf(-1L)
  private[cache] def isUnknownNode(id: CertID) = id.getSerial == unknownNodeCertSerial

  /**
    * Adds a completed failure child for each failed endpoint that is not already a child of the leaf.
    */
  private[cache] def addChildrenForFailures[T <: BroadcastResult](leafToAddChildrenTo: ResponseNode,
                                                       failures: Seq[T])
                                                      (message: (EndpointConfig, T) => String) {
    // Converts a failed endpoint to a CertID with the unknown-node serial.
    def toId(endpoint: EndpointConfig) = new CertID(unknownNodeCertSerial, endpoint.getAddress)
    failures foreach { failure =>
      val endpoint = failure.getEndpoint
      val childId = toId(endpoint)
      if (!(leafToAddChildrenTo hasChild childId)) {
        leafToAddChildrenTo.addChild(QueryState.completeNode(
          childId,
          new Failure(childId, endpoint.getAddress, message(endpoint, failure))))
      }
    }
  }

}

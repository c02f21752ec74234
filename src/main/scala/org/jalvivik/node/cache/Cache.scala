package org.jalvivik.node.cache

import java.util.Collection

import org.jalvivik.message.{BroadcastResults, PropagationFlag, QueryInfo, Response, ResultSet, StatusCode}
import org.jalvivik.tools.crypto.signature.Identity

/**
 * Gathers the responses to a query into a result set for the user who asked.
 */
trait Cache {

  /** Starts keeping the state of a query. */
  def initQuery(queryInfo: QueryInfo): Unit

  /** Stores a response at the place of its node, following the query's routed-by path. */
  def aggregate(queryInfo: QueryInfo, response: Response): Unit

  /** The result set of a query for its requestor; a complete query's results are deleted. */
  def getResult(queryId: String, requestorId: Identity): ResultSet

  /** The result set of a query for its requestor, keeping its results. */
  def getResultNoDelete(queryId: String, requestorId: Identity): ResultSet

  /** How many nodes have responded to a query. */
  def countResponses(queryId: String): Int

  /** Whether every expected node has responded to a query. */
  def isComplete(queryId: String): Boolean

  /** Whether more than `numResponders` nodes have responded to a query. */
  def hasUpdate(queryId: String, numResponders: Int): Boolean

  /** Records what a node reported of a query and whom it sent the query on to. */
  def expectResponse(queryInfo: QueryInfo, statuses: Collection[StatusCode], broadcastResults: BroadcastResults): PropagationFlag
}

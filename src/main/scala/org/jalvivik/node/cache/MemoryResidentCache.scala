package org.jalvivik.node.cache

import java.util.{Collection, GregorianCalendar}
import javax.xml.datatype.XMLGregorianCalendar

import org.apache.log4j.Logger
import org.apache.xml.security.signature.XMLSignatureException
import org.jalvivik.message.{QueryInfo, Response, _}
import org.jalvivik.tools.NetworkTime.makeXMLGregorianCalendar
import org.jalvivik.tools.config.NodeConfig
import org.jalvivik.tools.crypto.XMLSignatureUtil
import org.jalvivik.tools.crypto.signature.{CertID, Identity}

import scala.collection.JavaConverters._

/**
 * Companion for [[MemoryResidentCache]]. Contains a logger
 * and deletion flag definitions and instances for true/false.
 *
 */
object MemoryResidentCache {

  /**
   * Sealed, so ShouldDelete and ShouldNotDelete are the only possible flags.
   */
  sealed abstract private class DeletionFlag(val shouldDelete:Boolean)
  private case object ShouldDelete extends DeletionFlag(true)
  private case object ShouldNotDelete extends DeletionFlag(false)

  private val log = Logger.getLogger(classOf[MemoryResidentCache])

  /**
   * These are read once when the object is initialised, so later log level changes are not picked
   * up here.
   */
  private val INFO = log.isInfoEnabled
  private val DEBUG = log.isDebugEnabled
}

/**
 * A non-persistent, in memory [[Cache]].
 *
 * For domain information see the interface docs
 *
 * @param maxAgeBeforeExpiration a duration in millis after which any value is considered expired
 * @param enclosingNodeId The node ID of the containing node; the 'owner' of this [[Cache]].
 *
 */
final case class MemoryResidentCache(private val maxAgeBeforeExpiration:Long,
                                     private val enclosingNodeId:CertID,
                                     private val xmlSignatureUtil:XMLSignatureUtil,
                                     private val signaller:QueryCompletionSignaller,
                                     /** The underlying map used to store query results and state */
                                     private[cache] val resultStore:ResultStore = new SimpleInMemoryResultStore)
  extends Cache {

  import org.jalvivik.node.cache.MemoryResidentCache._;

  /** Convenience constructor for default xmlSignatureUtil */
  def this(nodeId:CertID, nodeConfig:NodeConfig, signaller:QueryCompletionSignaller) =
    // The configured cache TTL is taken as the expiry age in milliseconds.
    this(nodeConfig.getCacheTTL, nodeId, XMLSignatureUtil.getDefaultInstance(), signaller)

  /**
   * Replace the current signaller with the given one
   *
   * @param newSignaller a completion signaller
   * @return a new [[MemoryResidentCache]] with all other state except the [[QueryCompletionSignaller]] the same
   */
  def withQueryCompletionSignaller(newSignaller:QueryCompletionSignaller):MemoryResidentCache = this.copy(signaller = newSignaller);

  /**
   * @return a read-only view of the underlying result store
   */
  def getResultStore:ReadOnlyResultStore = resultStore

  def getNodeID:CertID = enclosingNodeId;

  /**
   * @see ResultStore#shutdown()
   */
  def destroy(): Unit = resultStore.shutdown();

  /**
   * @see ResultStore#isShutDown()
   */
  def isDestroyed:Boolean = resultStore.isShutDown

  /** @see Cache#initQuery(QueryInfo) */
  override def initQuery(queryInfo: QueryInfo): Unit = {

    val queryId = queryInfo.getQueryID;
    val requestorId = queryInfo.getIdentity;

    // The lookup and insert happen under one lock, so two concurrent inits of the same id keep a
    // single state; a repeated init leaves existing responses untouched.
    resultStore.synchronized {
      resultStore.get(queryId).getOrElse {
        val newQueryState = new QueryState(enclosingNodeId, requestorId);
        resultStore += (queryId -> newQueryState)
        newQueryState
      }
    }
  }

  /** @see Cache#aggregate(QueryInfo, Response) */
  override def aggregate(queryInfo: QueryInfo, response: Response): Unit = checkForCompletionAfter(queryInfo.getQueryID) {

    getQueryStateOrThrow(queryInfo.getQueryID).addResponse(queryInfo, response);
  }

  // Results of complete queries are deleted once returned
  /** @see Cache#getResult(String, Identity) */
  override def getResult(queryId:String, requestorId:Identity):ResultSet =
    getResult(queryId, requestorId, ShouldDelete);

  // Disallows deletion of the output
  /** @see Cache#getResultNoDelete(String, Identity) */
  override def getResultNoDelete(queryId:String, requestorId:Identity):ResultSet =
    getResult(queryId, requestorId, ShouldNotDelete);

  /** @see Cache#countResponses(String) */
  override def countResponses(queryId:String): Int = expireQueriesAfter {
    // Only entries that hold a value are counted, so expected but unanswered responders add
    // nothing.
    getQueryStateOrThrow(queryId).iterator.count(_.hasValue)
  }

  /** @see Cache#isComplete(String) */
  override def isComplete(queryId:String): Boolean = getQueryStateOrThrow(queryId).isComplete;

  /** @see Cache#hasUpdate(String, int) */
  override def hasUpdate(queryId:String, numResponders:Int): Boolean = expireQueriesAfter {
    // countResponses also runs expiry, so expiry runs twice on this path.
    countResponses(queryId) > numResponders
  }

  /** @see Cache#expectResponse(QueryInfo, Collection[StatusCode], BroadcastResults) */
  override def expectResponse(queryInfo:QueryInfo,
                              statuses:Collection[StatusCode],
                              broadcastResults:BroadcastResults):PropagationFlag =
    checkForCompletionAfter(queryInfo.getQueryID) {
      getQueryStateOrThrow(queryInfo.getQueryID).setExpectations(queryInfo, statuses.asScala.toSet, broadcastResults);
    }

  /** See [[MemoryResidentCache.DeletionFlag]]. */
  private def getResult(queryId:String, requestorId:Identity, howToHandleResults:DeletionFlag):ResultSet = expireQueriesAfter {

    // The signature is checked before the username match, so an unsigned or forged identity fails
    // here without touching query ownership.
    guardIsAuthorizedRequestor(queryId, requestorId);
    guardQueryIDBelongsToRequestor(queryId, requestorId);

    val queryState : QueryState = getQueryStateOrThrow(queryId);
    val resultSet : ResultSet = queryState.toResultSet(queryId);

    // Incomplete queries are never removed, so a caller can poll repeatedly and see partial
    // results; the result set is built before removal, so the caller still receives the final
    // snapshot.
    if (queryState.isComplete && howToHandleResults.shouldDelete) {
      remove(queryId);
    }

    resultSet
  }

  /**
   * Remove the query state for the given query ID, if any exists.
   *
   * @param queryId a query ID
   */
  private def remove(queryId:String):Unit = resultStore.synchronized {
    resultStore -= queryId
  }

  /**
   * Returns Some(queryState) if there is a stored state for the given query id
   * and None otherwise.
   *
   * @param queryId a query ID
   * @return an [[Option]] for any associated query state
   */
  private def getQueryState(queryId:String):Option[QueryState] = resultStore.synchronized { resultStore.get(queryId) }

  /**
   * Identical to [[getQueryState()]] except that it throws a
   * [[QueryNotFoundException]] if the query can't be found
   *
   * @param queryId a query ID
   * @return the query state, if found
   * @throws QueryNotFoundException if there is no state for the given queryId
   */
  private def getQueryStateOrThrow(queryId:String):QueryState = getQueryState(queryId).getOrElse {
    throw new QueryNotFoundException(s"Couldn't find query '$queryId', is it expired, or not yet initialized?");
  }

  /**
   * Evaluates an expression and ensures that old results are cleared upon completion
   *
   * @param f a code block (usually anonymous function)
   * @tparam T the return type of the given expression
   * @return the result of evaluating f
   */
  private def expireQueriesAfter[T](f: => T):T = try { f } finally { checkCacheExpiry() }

  /**
   * Remove stored query state IFF its age is older than threshold (configured)
   */
  private def checkCacheExpiry():Unit = resultStore.synchronized {

    /**
     * @return whether the given query state's age is older than the configured threshold
     */
    def isExpired(queryState:QueryState):Boolean =
      queryState.isExpired(maxAgeBeforeExpiration);

    // Expired ids are collected first and removed afterwards, so the store is never modified while
    // its ids are being traversed. getQueryState locks resultStore again, which works because JVM
    // monitors are reentrant.
    val queriesToRemove : Set[String] = resultStore.getStoredQueryIds.flatMap { queryId:String =>
      getQueryState(queryId).filter(isExpired).map { expiredEntry =>
        if(INFO) {
          val now : XMLGregorianCalendar = makeXMLGregorianCalendar(new GregorianCalendar());
          log.info(s"Removing expired query: $queryId, created on: ${expiredEntry.root.timestamp}, current time: $now");
        }
        queryId
      }
    }

    queriesToRemove.foreach(resultStore -= _)
  }

  /**
   * @param queryId a query ID
   * @param requestorId an [[Identity]]
   * @throws CacheException if the username associated with the given query does not match the one on the requestor
   *         identity
   */
  private def guardQueryIDBelongsToRequestor(queryId:String, requestorId:Identity):Unit = {
    val requestor : String = requestorId.getUsername();
    val owner : String  = getQueryStateOrThrow(queryId).requestorId.getUsername();
    // Owner names are compared ignoring case, so "Alice" and "alice" are treated as the same
    // requestor.
    val ownerUsernamesMatch = owner.equalsIgnoreCase(requestor);

    if (!ownerUsernamesMatch) {
      throw new CacheException(s"queryID $queryId was issued by a different user, expected: $owner");
    }
  }

  /**
   * @param queryId a query ID
   * @param requestorId an [[Identity]]
   * @throws CacheException if the signature on the requestor identity is invalid
   */
  private def guardIsAuthorizedRequestor(queryId:String, requestorId:Identity):Unit = {
    // A null identity fails with IllegalArgumentException rather than CacheException.
    require(requestorId != null)

    val valid = try {
      xmlSignatureUtil.verifySignature(requestorId);
    } catch {
      // Signature processing errors are rethrown as CacheException, keeping the original as the
      // cause.
      case e: XMLSignatureException => {
        throw new CacheException(s"Error validating signature for user '${requestorId.getUsername()}' requested query $queryId", e);
      }
    }

    if (!valid) {
      throw new CacheException(s"Signature was invalid for queryId $queryId");
    }
  }

  /**
   * Evaluate an expression and notify the completion signaller if the query is complete afterwards.
   *
   * @param queryId a query ID
   * @param f any expression
   * @tparam T any type
   */
  private def checkForCompletionAfter[T](queryId:String)(f: => T) = try { f } finally {
    // This runs in finally, so it runs even when f throws, and it signals on every call that finds
    // the query complete, not only on the call that completed it.
    if(isComplete(queryId)) {
      signaller.signalCompletionOf(queryId, this);
    }
  }
}

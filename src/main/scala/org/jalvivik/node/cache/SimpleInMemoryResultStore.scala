package org.jalvivik.node.cache

import org.apache.log4j.Logger

/** A simple in memory [[org.jalvivik.node.cache.ResultStore]] implementation. */
final class SimpleInMemoryResultStore extends ResultStore {
  @volatile private[this] var _isShutdown = false
  /**
   * Each write swaps in a new immutable map under this store's lock, so every read sees one whole snapshot.
   */
  @volatile private[this] var responseNodes = Map[String, QueryState]()

  override def get(queryId: String): Option[QueryState] = responseNodes.get(queryId)

  override def +=(mapping: (String, QueryState)): Unit = synchronized { responseNodes = responseNodes + mapping }

  override def containsQueryId(queryId: String): Boolean = responseNodes.contains(queryId)

  /**
   * The key set comes from the current immutable map, so later writes never change it.
   */
  override def getStoredQueryIds: Set[String] = responseNodes.keySet

  override def -=(queryId: String): Unit = synchronized { responseNodes = responseNodes - queryId }

  override def isEmpty: Boolean = responseNodes.isEmpty

  override def size: Int = responseNodes.size

  override def toString(): String = responseNodes.toString()

  /**
   * The finally block sets the flag even if clearing fails.
   */
  override def shutdown(): Unit = try {
    synchronized { responseNodes = Map.empty }
  } finally {
    _isShutdown = true
  }

  override def isShutDown: Boolean = _isShutdown
}

object SimpleInMemoryResultStore {
  private val log = Logger.getLogger(classOf[SimpleInMemoryResultStore])
}

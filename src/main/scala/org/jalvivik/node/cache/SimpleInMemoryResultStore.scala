package org.jalvivik.node.cache

import org.apache.log4j.Logger

/** A simple in memory [[org.jalvivik.node.cache.ResultStore]] implementation. */
final class SimpleInMemoryResultStore extends ResultStore {
  @volatile private[this] var _isShutdown = false
  /**
   * Each write swaps in a new immutable map under this store's lock, so every read sees one whole snapshot.
   */
  @volatile private[this] var queryStates = Map[String, QueryState]()

  override def get(queryId: String): Option[QueryState] = queryStates.get(queryId)

  override def +=(mapping: (String, QueryState)): Unit = synchronized { queryStates = queryStates + mapping }

  override def containsQueryId(queryId: String): Boolean = queryStates.contains(queryId)

  /**
   * The key set comes from the current immutable map, so later writes never change it.
   */
  override def getStoredQueryIds: Set[String] = queryStates.keySet

  override def -=(queryId: String): Unit = synchronized { queryStates = queryStates - queryId }

  override def isEmpty: Boolean = queryStates.isEmpty

  override def size: Int = queryStates.size

  override def toString(): String = queryStates.toString()

  /**
   * The finally block sets the flag even if clearing fails.
   */
  override def shutdown(): Unit = try {
    synchronized { queryStates = Map.empty }
  } finally {
    _isShutdown = true
  }

  override def isShutDown: Boolean = _isShutdown
}

object SimpleInMemoryResultStore {
  private val log = Logger.getLogger(classOf[SimpleInMemoryResultStore])
}

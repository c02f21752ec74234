package org.jalvivik.node.cache

/** Read access to stored query results. */
trait ReadOnlyResultStore {
  /** The state of a query, if stored. */
  def get(queryId: String): Option[QueryState]

  def containsQueryId(queryId: String): Boolean

  def getStoredQueryIds: Set[String]

  def isEmpty: Boolean

  def size: Int
}

package org.jalvivik.node.cache

/**
 * Implementations need only define -=, since remove delegates to it.
 */
trait WriteOnlyResultStore {
  /** Put a queryId with a [[QueryState]]. */
  def +=(mapping: (String, QueryState)): Unit

  /** Delete a queryId from this cache. */
  def -=(queryId: String): Unit

  /** Alias for -=(queryId: String) */
  def remove(queryId: String): Unit = this -= queryId
}

package org.jalvivik.node.cache

/** Told when a query in a [[Cache]] is complete. */
trait QueryCompletionSignaller {
  def signalCompletionOf(queryId: String, cache: Cache): Unit
}

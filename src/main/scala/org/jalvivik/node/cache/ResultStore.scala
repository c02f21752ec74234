package org.jalvivik.node.cache

/** A local database of responses.
  *
  * The ResultStore API presents an interface for accessing & managing
  * stored query results.
  */
trait ResultStore
extends ReadOnlyResultStore
with WriteOnlyResultStore
{

  /** Shuts down the cache. */
  def shutdown():Unit

  /** Returns true if and only if the cache has been shut down. */
  def isShutDown:Boolean

}

package org.jalvivik.node.cache

/** A request the [[Cache]] refuses. */
class CacheException(message: String, cause: Throwable = null) extends RuntimeException(message, cause)

/** The [[Cache]] holds no query with the given ID. */
class QueryNotFoundException(message: String) extends CacheException(message)

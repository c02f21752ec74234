package org.jalvivik.node.cache

import org.jalvivik.message.Response
import org.jalvivik.tools.crypto.signature.CertID

/** Represents the node of the tree used to
  * represent a complete query result.
  *
  * ResponseNodes may have 0..n children, have an
  * optional value, and an optional Id. They may also
  * have a "expectedChildren" value, which indicates
  * the number of children this ResponseNode is expecting.
  *
  * @param id               the optional Id (Anonymous responses don't have IDs)
  * @param _value           the optional value
  * @param _expectedChildren the optional expectedChildren value
  * @param _children        the list of children
  */
final case class ResponseNode
(id: Option[CertID],
 private var _value: Option[Response],
 private var _expectedChildren: Option[Int],
 private var _children: Seq[ResponseNode])
{

  /** Anonymous responses don't have IDs, so their
    * id field is set to None. */
  def isAnonymous:Boolean = {
    id.isEmpty
  }  

  /** Named responses (ie, Referrals) have IDs.
    *
    * Slightly nicer syntax than !isAnonymous */
  def isNamed:Boolean = {
    !isAnonymous
  }

  /** Whether an expected number of children has been set
    * for this node. */
  def expectationsAreSet:Boolean = synchronized {
    expectedChildren.isDefined
  }

  /** A node knows whether or not it has heard from all of its children.
    *
    * _Only_ named (non-anonymous) children are counted
    * against the expected number of children.
    */
  def heardFromAllChildren:Boolean = synchronized {
    expectedChildren.map { n =>
      // Only named children count toward the expectation, and with no expectation set this is
      // false. For example, with 2 expected and children of 2 named plus 1 anonymous, this is
      // true.
      n == children.count { _.isNamed }
    }.getOrElse(false)
  }

  /** Returns true if and only if this node is waiting
    * for children, that is, if it hasn't heard from
    * all of its children.
    */
  def waitingForChildren:Boolean = synchronized {
    !heardFromAllChildren
  }

  /** Whether or not this node has a value */
  def hasValue:Boolean = synchronized {
    value.isDefined
  }

  /** Returns true if and only if
    * the given ID matches the ID contained
    * in this ResponseNode.
    */
  def hasId(requestedId:CertID):Boolean = {
    id match {
      case Some(i) =>
        // For an unknown node only the names are compared, so any child with the same name matches
        // whatever its key hash.
        if (QueryState.isUnknownNode(requestedId)) {
          // This is an anonymous referral
          // it knows the address part of the requestedId is correct, but
          // claims not to know the hash of the public key
          // We compare that with our existing CertIDs (which we linked from _query_)
          requestedId.getName == i.getName
        } else {
          // Normal comparisons work if we're not comparing against
          // a lazy certID node
          requestedId == i
        }
      case _       => false
    }
  }

  /** Adds a child node to this node.
    *
    * Children cannot be clones (ie, named children cannot
    * have the same id as the parent). */
  def addChild(child:ResponseNode):ResponseNode = synchronized {
    // A parent and a named child may not share an id; anonymous children are always accepted. A
    // failed check throws IllegalArgumentException.
    require(child.isAnonymous || child.id != id)
    // Going through the setter also refreshes this node's timestamp.
    children = children :+ child
    child
  }

  /** Adds a new child to this node with the given id */
  def addChild(childId:CertID):ResponseNode = synchronized {
    // The new child has no value, no expectation and no children, so it stays incomplete until
    // those are filled in.
    addChild(new ResponseNode(Option(childId)))
  }
  
  /** Returns true if we already have this child in our collection of children */
  def hasChild(childId:CertID):Boolean = {
    getChild(childId).isDefined
  }
  
  /** Returns the child with the given id, if it exists. */
  def getChild(childId:CertID):Option[ResponseNode] = synchronized {
    children find { _.hasId(childId) }
  }

  /** Returns true if this entire node is complete:
    * it has a value, it has heard from all its children,
    * and all of its children are complete. */
  def isComplete:Boolean = synchronized {
    // A leaf is complete only once its expectedChildren is set (Some(0) for none), since an unset
    // expectation counts as still waiting.
    hasValue && !waitingForChildren && children.forall {
      _.isComplete
    }
  }

  /** An iterator over the entire ResponseNode tree:
    * this node, plus all of its children. */
  def iterator:Iterator[ResponseNode] = synchronized {
    // This is a pre-order walk. Only this node's child list is read under the lock; descendants
    // are read lazily as the iterator advances.
    Seq(this).iterator ++ children.iterator.flatMap { _.iterator }
  }

  /** Returns true iff this node's timestamp has not been
    * updated in at least `maxAgeInMillis`.
    *
    * That is, returns true if and only if the timestamp
    * is older than `maxAgeInMillis`.
    */
  final def isExpired(maxAgeInMillis:Long):Boolean = {
    // Zero or negative ages throw IllegalArgumentException.
    require(maxAgeInMillis > 0L)
    val now = System.currentTimeMillis()
    // With maxAgeInMillis 5000 and timestamp t, the node expires only once now exceeds t + 6000.
    val delta = 1000L // Subtract off an extra bit because we
                      // don't want nodes expiring immediately.
                      // The locally attached nodes should, technically,
                      // never expire, so this delta ensures that
                      // the time they might expire is constantly
                      // pushed forward.
    timestamp + maxAgeInMillis < now - delta
  }

  /** The timestamp of the last update of this node */
  @volatile
  private[this] var _timestamp:Long = System.currentTimeMillis()

  private[cache] def timestamp:Long = synchronized {
    _timestamp
  }

  private[cache] def timestamp_=(newTimestamp:Long):Unit = synchronized {
    _timestamp = newTimestamp
  }

  /** Updates the timestamp of the current node
    * to right now (System.currentTimeMillis())
    */
  private def updateTimestamp():Unit = {
    _timestamp = System.currentTimeMillis()
  }

  /** Run the given code block, and update the timestamp
    * when finished. */
  private def updateTimestampAfter[T](f: => T):T = {
    try {
      f
    } finally {
      updateTimestamp()
    }
  }

  /** Pretty-print a ResponseNode tree */
  override def toString():String = {
    val accumulator = new StringBuilder
    accumulator.append("\n")
    def helper(node:ResponseNode, indentLevel:Int): Unit = {
      if (indentLevel > 0) {
        accumulator.append("+")
          .append("="*indentLevel)
          .append("> ")
      }
      // Prints the CertID, or "Anonymous" when there is no id.
      accumulator.append("ResponseNode: ")
        .append(node.id.getOrElse("Anonymous"))
        .append(", payload: ").append(node.value)
        .append("\n")
      accumulator
        .append(" " * (indentLevel+2))
        .append("-Children: ").append(node.children.size)
        .append("/")
        .append(node.expectedChildren.getOrElse("UNKNOWN"))
        .append("\n")
      node.children foreach {
        helper(_, indentLevel+1)
      }
    }
    helper(this, 0)
    accumulator.toString
  }

  def this(id:Option[CertID], value:Option[Response]) = this(id, value, None, Seq.empty)
  def this(id:Option[CertID]) = this(id, None)

  def value:Option[Response] = synchronized {
    _value
  }

  /**
   * The timestamp is written after the lock is released. This relies on _timestamp being volatile.
   */
  private[cache] def value_=(newValue: Option[Response]): Unit = updateTimestampAfter {
    this.synchronized {
      _value = newValue
    }
  }

  def expectedChildren:Option[Int] = synchronized {
    _expectedChildren
  }

  private[cache] def expectedChildren_=(newExpectedChildren: Option[Int]): Unit = updateTimestampAfter {
    this.synchronized {
      _expectedChildren = newExpectedChildren
    }
  }

  def children:Seq[ResponseNode] = synchronized {
    _children
  }

  private[cache] def children_=(newChildren: Seq[ResponseNode]): Unit = updateTimestampAfter {
    this.synchronized {
      _children = newChildren
    }
  }

}

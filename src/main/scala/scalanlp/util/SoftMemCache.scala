package scalanlp.util;

import java.lang.ref.SoftReference;
import scala.collection.mutable.Queue;

/**
* A SoftMemCache is a Map with Soft references to the keys and values it contains,
* which are cleared whenever possible according to the usual java Soft mechanism.
*
*/
class SoftMemCache[K,V] extends scala.collection.mutable.Map[K,V] with Cache[K,V] {
  import scala.collection.JavaConversions._;
  import java.util.HashMap;

  /**
   * Values are wrapped in Option so a cleared reference (null) differs from a stored null value,
   * kept as Some(null).
   */
  protected val inner = new HashMap[HashableSoftReference,SoftReference[Option[V]]];

  protected val removalQueue = new Queue[HashableSoftReference];

  /**
   * Cleared keys found by get are dropped here, at the start of each public operation.
   */
  protected def dequeue() = {
    while(!removalQueue.isEmpty) {
      inner.remove(removalQueue.dequeue());
    }
  }

  private def resolve(key : K, ref : SoftReference[Option[V]]) = ref.get match {
    case null => inner.remove(new HashableSoftReference(key)); None
    case Some(x) => Some(x);
    case None => Some(null.asInstanceOf[V]);
  }

  override def clear() = {
    dequeue();
    removalQueue.clear();
    inner.clear();
  }

  override def contains(key : K) = get(key) != None;

  override def get(key : K) = {
    dequeue();
    inner.get(new HashableSoftReference(key)) match {
      case null => None
      case ref => resolve(key,ref)
    }
  }

  override def size() = {dequeue(); inner.size;}

  /**
  * Returns an iterator over the entries whose keys and values are still reachable
  */
  override def iterator = {
    dequeue();
    for {
      pair <- inner.entrySet().toList.iterator;
      k = pair.getKey().get
      if k != null
      v = resolve(k,pair.getValue())
      if v != None
    } yield (k,v.get);
  }

  override def update(key : K, value : V) : Unit = { dequeue(); inner.put(new HashableSoftReference(key),
      new SoftReference(Some(value))); }

  /**
  * Adds a mapping from key to value, "mapping(key) = value".
  */
  override def +=(k : (K, V)) : this.type = {
    dequeue();
    update(k._1,k._2);
    this;
  }

  /**
  * Removes the mapping for the argument key
  */
  override def -=(key : K) : this.type = {
    dequeue();
    inner.remove(new HashableSoftReference(key));
    this;
  }

  /**
  * Soft references have no .hashcode() method of their own. When these are to be
  * stored in a HashMap, an intermediary is required for them to look at the underlying
  * objects hash code. Note that this class is just an intermediary in that case. It is
  * not a SoftReference and should not be used as such.
  */
  class HashableSoftReference(ref : SoftReference[K], hash : Int) {
    /**
     * The hash is taken now, since it cannot be recomputed once the key is cleared.
     */
    def this(key : K) = this(new SoftReference(key), key.hashCode)

    var removing = false;
    
    override def hashCode() = hash;
    def get = {
      val got = ref.get();
      // The flag queues each cleared key at most once, however often get runs from equals or the
      // iterator.
      if(!removing && got == null) {
        removing = true;
        removalQueue += this;
      }
      got;
    }
    override def equals(other : Any) = other match {
      // Reference identity is checked first because a cleared key's get returns null, and dequeue
      // must still find and remove the exact queued entry.
      case otherref : HashableSoftReference => (this eq otherref) || this.get == otherref.get;
      case _ => false;
    }
  }
}

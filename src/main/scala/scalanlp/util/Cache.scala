package scalanlp.util;

/**
* A Cache is a mutable Map whose entries may be dropped at any time, so that
* what was stored may have to be computed and stored again.
*/
trait Cache[K,V] extends scala.collection.mutable.Map[K,V];

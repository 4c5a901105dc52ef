package scalanlp.util;

/**
* Stores a few entries in a SoftMemCache, reads them back, removes one and walks the rest.
*/
object SoftMemCacheExample {
  def main(args : Array[String]) : Unit = {
    val cache = new SoftMemCache[String,Int];
    cache("one") = 1;
    cache("two") = 2;
    cache("three") = 3;
    println("get one: " + cache.get("one"));
    println("get four: " + cache.get("four"));
    cache -= "two";
    for ((k,v) <- cache) println(k + " -> " + v);
  }
}

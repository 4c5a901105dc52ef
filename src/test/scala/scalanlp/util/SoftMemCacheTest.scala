/*
 * Exercises SoftMemCache through JUnit: reading and writing, null values, removal, clearing,
 * counting, walking, and dropping entries when the heap runs out. Each test builds its own cache,
 * so no state is shared between tests.
 */
package scalanlp.util;

import org.junit.Test;
import org.junit.Assert._;

class SoftMemCacheTest {
  @Test def storeAndLookUp() : Unit = {
    val cache = new SoftMemCache[String,String];
    cache("a") = "1";
    cache += (("b", "2"));
    // put gives None for a new key, then the replaced "3" when "c" is overwritten.
    assertEquals(None, cache.put("c", "3"));
    assertEquals(Some("3"), cache.put("c", "4"));
    assertEquals(Some("1"), cache.get("a"));
    assertEquals("2", cache("b"));
    assertEquals("4", cache("c"));
    assertTrue(cache.contains("a"));
    // A stored null reads back as Some(null), unlike the None of an absent key.
    cache("n") = null;
    assertEquals(Some(null), cache.get("n"));
    assertEquals(None, cache.get("x"));
    assertFalse(cache.contains("x"));
    // apply throws on an absent key, where get gives None.
    try { cache("x"); fail(); } catch { case e : NoSuchElementException => }
  }

  @Test def removeAndClear() : Unit = {
    val cache = new SoftMemCache[String,String];
    cache ++= Seq("a" -> "1", "b" -> "2", "c" -> "3");
    cache -= "a";
    assertEquals(Some("2"), cache.remove("b"));
    cache -= "x";
    // Removing the absent "x" changes nothing, leaving only "c".
    assertEquals(Map("c" -> "3"), cache);
    cache.clear();
    assertTrue(cache.isEmpty);
  }

  @Test def countAndWalk() : Unit = {
    val cache = new SoftMemCache[String,String];
    cache ++= Seq("a" -> "1", "b" -> "2", "n" -> null);
    assertEquals(3, cache.size);
    // Pairs are sorted by key, so the walk order does not matter.
    assertEquals(List(("a", "1"), ("b", "2"), ("n", null)), cache.iterator.toList.sortBy(_._1));
  }

  /**
   * Under the test heap the JVM clears every soft reference before it throws OutOfMemoryError.
   * Half the keys are held here, so their entries lose only their values.
   */
  @Test def memoryPressure() : Unit = {
    val cache = new SoftMemCache[String,Array[Byte]];
    val held = (0 until 10).map("held" + _);
    for (k <- held) cache(k) = new Array[Byte](1 << 20);
    for (i <- 0 until 10) cache("dropped" + i) = new Array[Byte](1 << 20);
    var hog = List[Array[Byte]]();
    // Adds 1 MiB arrays until the heap is full, then drops them so the later steps have room.
    try { while (true) hog ::= new Array[Byte](1 << 20); } catch { case e : OutOfMemoryError => hog = Nil; }
    assertFalse(cache.contains(held(1)));
    assertEquals(None, cache.get(held(0)));
    val live = Array[Byte](1);
    cache("live") = live;
    // Entries whose values were cleared are neither walked nor counted.
    assertEquals(List(("live", live)), cache.iterator.toList);
    assertEquals(1, cache.size);
  }
}

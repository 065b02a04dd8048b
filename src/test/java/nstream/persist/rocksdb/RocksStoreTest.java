/*
 * Tests a store opened through StoreFactory in a temporary folder, checking both the jobs callers
 * use and the rules behind them. Lane names become numeric ids through idFor, and batches write
 * values and map entries that are only seen after commit. getMap returns an iterator that is
 * walked with hasEntry, currentKey, currentValue and advance, and closed by try-with-resources.
 * Reopening the same folder checks what lasts on disk. Writes pass consumers from Example.utf8,
 * and reads are decoded with Example.text.
 */
package nstream.persist.rocksdb;

import static nstream.persist.rocksdb.example.Example.text;
import static nstream.persist.rocksdb.example.Example.utf8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RocksStoreTest {

  /**
   * JUnit gives each test a new empty folder, so ids and data never carry over between tests,
   * while reopening inside one test reuses the same folder.
   */
  @TempDir
  Path dir;

  /**
   * Uses default Options; the caller owns the returned store and must close it.
   */
  private RocksStoreApi open() throws RocksStoreException {
    return StoreFactory.open(this.dir.toString(), new Options());
  }

  /**
   * The lane's map entries as "key=value," in iteration order.
   */
  private static String entries(RocksStoreApi store, long id) throws RocksStoreException {
    StringBuilder out = new StringBuilder();
    // The iterator is closed even if decoding throws; each entry is read before advance, so a lane
    // holding k1=v1 and k2=v2 yields "k1=v1,k2=v2," and an empty lane yields "".
    try (MapReadIterator it = store.getMap(id)) {
      while (it.hasEntry()) {
        out.append(text(it.currentKey())).append('=').append(text(it.currentValue())).append(',');
        it.advance();
      }
    }
    return out.toString();
  }

  // One test a job.

  @Test
  void opensWithEveryOptionAndReopens() throws RocksStoreException {
    Options options = new Options();
    // Gives 1 MiB here and 4 MiB below; both are positive, so the setters accept them where zero
    // or negative sizes are refused.
    options.setWriteBufferSize(1 << 20);
    options.setMaxWalSize(4 << 20);
    options.setSmallDb(true);
    // Declared outside the first store's block so the reopened store can be read with the same id
    // without calling idFor again.
    long id;
    try (RocksStoreApi store = StoreFactory.open(this.dir.toString(), options)) {
      id = store.idFor("lane");
      try (Batch batch = store.createBatch()) {
        batch.putValue(id, utf8("kept"));
        batch.commit();
      }
    }
    try (RocksStoreApi store = StoreFactory.open(this.dir.toString(), options)) {
      assertEquals("kept", text(store.getValue(id, null)));
    }
  }

  @Test
  void idForIsStableAcrossReopen() throws RocksStoreException {
    // Longer than the first 64-byte buffer that lane names are encoded into.
    String longName = "long".repeat(30);
    long first;
    long second;
    try (RocksStoreApi store = open()) {
      first = store.idFor("first");
      second = store.idFor(longName);
      assertNotEquals(first, second);
      // A repeated call for a known name must return the stored id rather than a new one.
      assertEquals(first, store.idFor("first"));
    }
    try (RocksStoreApi store = open()) {
      assertEquals(first, store.idFor("first"));
      assertEquals(second, store.idFor(longName));
    }
  }

  @Test
  void idForGivesConcurrentCallersOfANewLaneOneId() throws Exception {
    final int threads = 8;
    ExecutorService pool = Executors.newFixedThreadPool(threads);
    try (RocksStoreApi store = open()) {
      for (long round = 0; round < 20; round++) {
        String name = "shared" + round;
        // A new barrier each round holds all eight callers until every one is ready, so they race
        // on the first idFor call for a name not yet stored.
        CyclicBarrier start = new CyclicBarrier(threads);
        Callable<Long> call = () -> {
          start.await();
          return store.idFor(name);
        };
        Set<Long> ids = new HashSet<>();
        // invokeAll waits for every caller, and get rethrows any failure from idFor, which then
        // fails the test.
        for (Future<Long> id : pool.invokeAll(Collections.nCopies(threads, call))) {
          ids.add(id.get());
        }
        // One id, and the count moved on by one, so the rounds' lanes take 0, 1, 2, ...
        assertEquals(Set.of(round), ids);
      }
    } finally {
      // Runs after the store's try block has closed the store, so worker threads are stopped even
      // when an assertion fails.
      pool.shutdown();
    }
  }

  @Test
  void idForAfterReopenGivesNextUnusedIdPast256Lanes() throws RocksStoreException {
    try (RocksStoreApi store = open()) {
      for (int i = 0; i < 300; i++) {
        store.idFor("lane" + i);
      }
    }
    try (RocksStoreApi store = open()) {
      // The 300 names take ids 0 to 299, which is more than 256, and after reopen the next new
      // name must get 300 rather than an id already in use.
      assertEquals(300, store.idFor("new"));
    }
  }

  @Test
  void valueWrittenInBatchIsReadBack() throws RocksStoreException {
    try (RocksStoreApi store = open()) {
      long id = store.idFor("value");
      try (Batch batch = store.createBatch()) {
        batch.putValue(id, utf8("hello"));
        batch.commit();
      }
      assertEquals("hello", text(store.getValue(id, null)));
      // A lane that has an id but was never written reads back as null.
      assertNull(store.getValue(store.idFor("never"), null));
    }
  }

  @Test
  void mapEntriesAreWalkedInKeyOrderAndClearedPerLane() throws RocksStoreException {
    try (RocksStoreApi store = open()) {
      long a = store.idFor("a");
      long b = store.idFor("b");
      try (Batch batch = store.createBatch()) {
        // Keys go in out of order, and k3 is removed later in the same batch, so lane a must read
        // k1 then k2, and lane b keeps its own k1.
        batch.putMapEntry(a, utf8("k2"), utf8("v2"));
        batch.putMapEntry(a, utf8("k1"), utf8("v1"));
        batch.putMapEntry(a, utf8("k3"), utf8("v3"));
        batch.putMapEntry(b, utf8("k1"), utf8("other"));
        batch.removeMapEntry(a, utf8("k3"));
        batch.commit();
      }
      assertEquals("k1=v1,k2=v2,", entries(store, a));
      try (Batch batch = store.createBatch()) {
        // Clearing lane a must leave lane b's entries in place.
        batch.clearMap(a);
        batch.commit();
      }
      assertEquals("", entries(store, a));
      assertEquals("k1=other,", entries(store, b));
    }
  }

  @Test
  void uncommittedBatchWritesNothingAndSecondCommitIsRefused() throws RocksStoreException {
    try (RocksStoreApi store = open()) {
      long id = store.idFor("lane");
      try (Batch batch = store.createBatch()) {
        batch.putValue(id, utf8("dropped"));
        batch.putMapEntry(id, utf8("k"), utf8("dropped"));
      }
      assertNull(store.getValue(id, null));
      assertEquals("", entries(store, id));
      try (Batch batch = store.createBatch()) {
        batch.putValue(id, utf8("once"));
        batch.commit();
        // The first commit has already written, so a second commit on the same batch throws with
        // this exact message.
        RocksStoreException ex = assertThrows(RocksStoreException.class, batch::commit);
        assertEquals("Batch already committed.", ex.getMessage());
      }
    }
  }

  // The rules and error paths the jobs rest on.

  @Test
  void optionsRefuseSizesThatAreNotPositive() {
    Options options = new Options();
    // Sizes are checked at the setter, so zero and negative values fail before any store is
    // opened.
    assertThrows(IllegalArgumentException.class, () -> options.setWriteBufferSize(0));
    assertThrows(IllegalArgumentException.class, () -> options.setMaxWalSize(-1));
  }

  @Test
  void idForRefusesNameWithLoneSurrogate() throws RocksStoreException {
    try (RocksStoreApi store = open()) {
      assertThrows(RocksStoreException.class, () -> store.idFor("lane\uD800"));
    }
  }

  @Test
  void iteratorRefusesUsePastTheEnd() throws RocksStoreException {
    try (RocksStoreApi store = open()) {
      long id = store.idFor("lane");
      try (Batch batch = store.createBatch()) {
        batch.putMapEntry(id, utf8("k"), utf8("v"));
        batch.commit();
      }
      try (MapReadIterator it = store.getMap(id)) {
        // One advance moves past the single entry, and from there both advancing and reading a key
        // must throw.
        it.advance();
        assertFalse(it.hasEntry());
        assertThrows(RocksStoreException.class, it::advance);
        assertThrows(RocksStoreException.class, it::currentKey);
      }
    }
  }

  @Test
  void valuesAndKeysLargerThanTheFirstBuffersComeBackWhole() throws RocksStoreException {
    // Past the 256-byte value buffers and the 32-byte key buffers.
    String value = "v".repeat(300);
    // utf8 returns Overflow when the buffer is too small, so the whole text only comes back if the
    // store offers a larger buffer and calls again.
    String key = "k".repeat(50);
    try (RocksStoreApi store = open()) {
      long id = store.idFor("big");
      try (Batch batch = store.createBatch()) {
        batch.putValue(id, utf8(value));
        batch.putMapEntry(id, utf8(key), utf8(value));
        batch.commit();
      }
      assertEquals(value, text(store.getValue(id, null)));
      assertEquals(key + "=" + value + ",", entries(store, id));
    }
  }

}

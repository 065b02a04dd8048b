package nstream.persist.rocksdb.example;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import nstream.persist.rocksdb.Batch;
import nstream.persist.rocksdb.MapReadIterator;
import nstream.persist.rocksdb.Options;
import nstream.persist.rocksdb.RocksStoreApi;
import nstream.persist.rocksdb.RocksStoreException;
import nstream.persist.rocksdb.StoreFactory;
import nstream.persist.rocksdb.ValueConsumer;
import nstream.persist.rocksdb.WriteResult;

/**
 * Usage: Example folder lane value [key=value ...]. Writes the lane's value and map entries in one
 * batch, then reads them back and prints the lane id, the value and each entry.
 */
public final class Example {

  private Example() {
  }

  /**
   * A consumer that writes the UTF-8 bytes of {@code text}, asking for a larger buffer when needed.
   */
  public static ValueConsumer utf8(String text) {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    return buffer -> {
      if (buffer.remaining() < bytes.length) {
        return WriteResult.Overflow;
      }
      buffer.put(bytes);
      return WriteResult.Done;
    };
  }

  /**
   * Decodes the buffer's remaining bytes as UTF-8.
   */
  public static String text(ByteBuffer buffer) {
    return StandardCharsets.UTF_8.decode(buffer).toString();
  }

  /**
   * Runs the example on the given arguments.
   */
  public static void main(String[] args) throws RocksStoreException {
    if (args.length < 3) {
      System.err.println("Usage: Example folder lane value [key=value ...]");
      return;
    }
    try (RocksStoreApi store = StoreFactory.open(args[0], new Options())) {
      long id = store.idFor(args[1]);
      try (Batch batch = store.createBatch()) {
        batch.putValue(id, utf8(args[2]));
        for (int i = 3; i < args.length; i++) {
          String[] pair = args[i].split("=", 2);
          batch.putMapEntry(id, utf8(pair[0]), utf8(pair.length > 1 ? pair[1] : ""));
        }
        batch.commit();
      }
      System.out.println("id: " + id);
      System.out.println("value: " + text(store.getValue(id, null)));
      try (MapReadIterator entries = store.getMap(id)) {
        while (entries.hasEntry()) {
          System.out.println(text(entries.currentKey()) + "=" + text(entries.currentValue()));
          entries.advance();
        }
      }
    }
  }

}

/*
 * Cursor over one map lane's entries: check hasEntry, read current key and value, advance, then
 * close.
 */
package nstream.persist.rocksdb;

import java.nio.ByteBuffer;

public interface MapReadIterator extends AutoCloseable {

  boolean hasEntry();

  void advance() throws RocksStoreException;

  ByteBuffer currentKey() throws RocksStoreException;

  ByteBuffer currentValue() throws RocksStoreException;

  @Override
  void close();

}

package nstream.persist.rocksdb;

import java.nio.ByteBuffer;

import org.rocksdb.RocksIterator;

/**
 * Implementation of a generic iterator over entries of a map. The generality is that there are no constraints as to the
 * number of entries visited (i.e. even if the map is logically bounded, it is possible to advance past its end).
 * Instead, an exception is thrown if you advance past the end, and you can query whether or not the iterator has
 * additional entries.
 */
final class MapEntriesIterator implements MapReadIterator {

  private final RocksIterator inner;
  private ByteBuffer keyBuffer;
  private ByteBuffer valueBuffer;

  /**
   * Buffers exist only while the iterator has an entry; null buffers are the exhausted state that
   * hasEntry reports.
   */
  MapEntriesIterator(RocksIterator inner, int initKeyBuffer, int initValBuffer) {
    this.inner = inner;
    if (inner.isValid()) {
      this.keyBuffer = ByteBuffer.allocateDirect(initKeyBuffer);
      this.valueBuffer = ByteBuffer.allocateDirect(initValBuffer);
      populate();
    } else {
      this.keyBuffer = null;
      this.valueBuffer = null;
    }
  }

  @Override
  public boolean hasEntry() {
    return this.keyBuffer != null;
  }

  private void populate() {
    if (inner.isValid()) {
      this.keyBuffer.clear();
      this.valueBuffer.clear();
      int keyCap = this.keyBuffer.capacity();
      int valCap = this.valueBuffer.capacity();
      // key() returns the full key length even when it exceeds the buffer, so an oversized key is
      // read again into a buffer at least twice as large. For example, a 50-byte key with a
      // 32-byte buffer gets 64 bytes.
      int keyRead = inner.key(this.keyBuffer);
      if (keyRead > keyCap) {
        this.keyBuffer = ByteBuffer.allocateDirect(Integer.max(keyRead, 2 * keyCap));
        inner.key(this.keyBuffer);
      }
      // Skips the lane id and tag, so currentKey exposes only the serialized map key.
      this.keyBuffer.position(this.keyBuffer.position() + StoreConstants.MAP_PREFIX_SIZE);
      int valRead = inner.value(this.valueBuffer);
      if (valRead > valCap) {
        this.valueBuffer = ByteBuffer.allocateDirect(Integer.max(valRead, 2 * valCap));
        inner.value(this.valueBuffer);
      }
    } else {
      this.keyBuffer = null;
      this.valueBuffer = null;
    }
  }

  @Override
  public void advance() throws RocksStoreException {
    // Advancing when already exhausted is an error rather than a no-op.
    if (inner.isValid()) {
      inner.next();
      populate();
    } else {
      throw new RocksStoreException("Iterator advanced past end.");
    }
  }

  @Override
  public ByteBuffer currentKey() throws RocksStoreException {
    if (this.keyBuffer != null) {
      // The same buffer is refilled on the next advance; callers must read it first.
      return this.keyBuffer;
    } else {
      throw new RocksStoreException("Iterator used past end.");
    }
  }

  @Override
  public ByteBuffer currentValue() throws RocksStoreException {
    if (this.valueBuffer != null) {
      return this.valueBuffer;
    } else {
      throw new RocksStoreException("Iterator used past end.");
    }
  }

  @Override
  public void close() {
    inner.close();
  }

}

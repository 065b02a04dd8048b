/*
 * Collects value puts, map puts, map deletes and map range deletions into a RocksDB WriteBatch
 * that the owning RocksStore writes in one call on commit. Caller serializers fill reusable direct
 * buffers; when one reports Overflow the buffer is doubled and the serializer rerun. After commit
 * the native batch is closed and set to null, so every later operation throws, and close only
 * releases a batch that was never committed.
 */
package nstream.persist.rocksdb;

import java.nio.ByteBuffer;

import org.rocksdb.RocksDBException;
import org.rocksdb.WriteBatch;

/**
 * An implementation of a batch using RocksDB's batch.
 */
class RocksBatch implements Batch {

  private static final String COMMITTED = "Batch already committed.";

  private final RocksStore owner;
  private WriteBatch inner;
  private ByteBuffer keyBuffer;
  private ByteBuffer valueBuffer;

  RocksBatch(RocksStore owner) {
    this.owner = owner;
    this.inner = new WriteBatch();
    this.keyBuffer = ByteBuffer.allocateDirect(RocksStore.KEY_INIT_BUFFER);
    this.valueBuffer = ByteBuffer.allocateDirect(RocksStore.INIT_BUFFER);
  }

  /**
   * Doubling 256 gives 512; from a capacity of 2^30 the doubled int wraps negative, which is
   * reported as OutOfMemoryError instead of a bad allocation.
   */
  private static ByteBuffer grow(ByteBuffer buffer) {
    int len = buffer.capacity();
    int newLen = 2 * len;
    if (newLen < 0) {
      throw new OutOfMemoryError();
    } else {
      return ByteBuffer.allocateDirect(newLen);
    }
  }

  private void checkCommitted() throws RocksStoreException {
    if (this.inner == null) {
      throw new RocksStoreException(COMMITTED);
    }
  }

  /**
   * Each attempt clears the buffer, so the consumer must write its whole value from the start; the
   * grown buffer is returned and kept in the field, so later writes start at the larger size.
   */
  private ByteBuffer toBuffer(ValueConsumer write, ByteBuffer buffer) {
    while (true) {
      buffer.clear();
      WriteResult result = write.consume(buffer);
      if (result == WriteResult.Done) {
        break;
      } else {
        buffer = grow(buffer);
      }
    }
    return buffer;
  }

  @Override
  public void putValue(long laneId, ValueConsumer write) throws RocksStoreException {
    checkCommitted();
    Keys.putValueKey(laneId, this.keyBuffer);
    this.valueBuffer = toBuffer(write, this.valueBuffer);
    // Both buffers are flipped so RocksDB reads exactly the bytes written, from position 0 to the
    // end of the data.
    this.keyBuffer.flip();
    this.valueBuffer.flip();
    try {
      this.inner.put(owner.getValueHandle(), keyBuffer, valueBuffer);
    } catch (RocksDBException ex) {
      throw new RocksStoreException(ex);
    }
  }

  @Override
  public void putMapEntry(long laneId, ValueConsumer writeKey, ValueConsumer writeValue) throws RocksStoreException {
    checkCommitted();
    this.valueBuffer = toBuffer(writeValue, this.valueBuffer);
    // The 9-byte prefix is rewritten on every attempt because a grown buffer starts empty and Keys
    // clears it anyway; the consumer then appends the map key after it.
    while (true) {
      Keys.putMapKey(laneId, this.keyBuffer);
      WriteResult result = writeKey.consume(this.keyBuffer);
      if (result == WriteResult.Done) {
        break;
      } else {
        this.keyBuffer = grow(this.keyBuffer);
      }
    }
    this.keyBuffer.flip();
    this.valueBuffer.flip();
    try {
      this.inner.put(owner.getMapHandle(), this.keyBuffer, this.valueBuffer);
    } catch (RocksDBException ex) {
      throw new RocksStoreException(ex);
    }
  }

  @Override
  public void removeMapEntry(long laneId, ValueConsumer write) throws RocksStoreException {
    checkCommitted();
    while (true) {
      Keys.putMapKey(laneId, this.keyBuffer);
      WriteResult result = write.consume(this.keyBuffer);
      if (result == WriteResult.Done) {
        break;
      } else {
        this.keyBuffer = grow(this.keyBuffer);
      }
    }
    this.keyBuffer.flip();
    try {
      this.inner.delete(owner.getMapHandle(), this.keyBuffer);
    } catch (RocksDBException ex) {
      throw new RocksStoreException(ex);
    }
  }

  @Override
  public void clearMap(long laneId) throws RocksStoreException {
    checkCommitted();
    // The range runs from lane id plus tag 0 (inclusive) to lane id plus tag 1 (exclusive), so it
    // covers every map key of this lane and none of another lane's.
    byte[] lbound = new byte[StoreConstants.MAP_PREFIX_SIZE];
    byte[] ubound = new byte[StoreConstants.MAP_PREFIX_SIZE];
    Keys.putMapKey(laneId, ByteBuffer.wrap(lbound));
    Keys.putMapUpperBound(laneId, ByteBuffer.wrap(ubound));
    try {
      this.inner.deleteRange(owner.getMapHandle(), lbound, ubound);
    } catch (RocksDBException ex) {
      throw new RocksStoreException(ex);
    }
  }

  @Override
  public void commit() throws RocksStoreException {
    checkCommitted();
    // The native batch is closed and nulled only after a successful write; if the write throws,
    // the batch stays usable and close still releases it.
    owner.commitBatch(this.inner);
    this.inner.close();
    this.inner = null;
  }

  @Override
  public void close() {
    if (this.inner != null) {
      this.inner.close();
    }
  }

}

package nstream.persist.rocksdb;

/**
 * An aggregation of write operations that can be committed as a single transaction.
 *
 * Batches are lightweight and exist only in the off-heap memory, their primary purpose is to ensure
 * multiple write operations are performed atomically.
 */
public interface Batch extends AutoCloseable {

  /**
   * Save the contents provided by {@code write} to the lane with the provided {@code laneId}.
   *
   * @param laneId id of the lane to save the contents to.
   * @param write consumer of {@link ByteBuffer} that will populate it with the serialized contents of the value stored
   *              in the lane.
   * @throws RocksStoreException if the write could not be performed due to a storage engine error.
   */
  void putValue(long laneId, ValueConsumer write) throws RocksStoreException;

  /**
   * Save the provided entry in the state of the map lane with the provided id {@code laneId}.
   *
   * @param laneId id of the lane to which the entry will be added.
   * @param writeKey consumer of {@link ByteBuffer} that will populate it with the serialized contents of the key.
   * @param writeValue consumer of {@link ByteBuffer} that will populate it with the serialized contents of the value.
   * @throws RocksStoreException if the write does not succeed due to a storage engine error.
   */
  void putMapEntry(long laneId, ValueConsumer writeKey, ValueConsumer writeValue) throws RocksStoreException;

  /**
   * Evicts an entry from the state of the map lane with id {@code laneId} with the provided key.
   *
   * @param laneId id of the lane from which the entry will be removed.
   * @param write consumer of {@link ByteBuffer} that will populate it with the serialized contents of the key.
   * @throws RocksStoreException if the write does not succeed due to a storage engine error.
   */
  void removeMapEntry(long laneId, ValueConsumer write) throws RocksStoreException;

  /**
   * Clears the state of a map lane by removing all entries associated with it.
   *
   * @param laneId id of the lane to clear.
   * @throws RocksStoreException if the state of the lane could not be cleared due to a storage engine error.
   */
  void clearMap(long laneId) throws RocksStoreException;

  /**
   * Commits the changes logged in this batch. Any errors associated with persisting the state are reflected in the
   * exception thrown.
   *
   * @throws RocksStoreException if the state could not be successfully persisted.
   */
  void commit() throws RocksStoreException;

  /**
   * Narrows AutoCloseable.close so it throws no checked exception, letting a batch sit in
   * try-with-resources without a catch. In RocksBatch, closing a batch that was never committed
   * frees the native batch, so its pending operations are never written. After a successful commit
   * the reference is already cleared, so close does nothing further.
   */
  @Override
  void close();

}

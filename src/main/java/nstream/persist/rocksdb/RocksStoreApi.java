package nstream.persist.rocksdb;

import java.nio.ByteBuffer;

/**
 * An object capable of supplying read access to the underpinning RocksDB store.
 */
public interface RocksStoreApi extends AutoCloseable {

  /**
   * Retrieves the identifier associated with a lane with a provided name, assigning a new one if there is none yet.
   *
   * @param lane name of the lane for which to retrieve the identifier.
   * @return the lane identifier.
   */
  long idFor(String lane) throws RocksStoreException;

  /**
   * Retrieves the contents of the the state of the lane with identifier {@code id}.
   *
   * @param id id of the lane for which to retrieve the contents.
   * @return the contents of the lane in a buffer, or {@code null} if there is no value stored.
   */
  ByteBuffer getValue(long id, ByteBuffer buffer) throws RocksStoreException;

  /**
   * Retrieves an iterator over the entries of the map lane with id {@code id}.
   *
   * @param id id of the lane for which to retrieve the contents.
   */
  MapReadIterator getMap(long id) throws RocksStoreException;

  /**
   * Creates a batch allowing to perform a series of write operations atomically.
   *
   * @return an instance of a batch.
   */
  Batch createBatch();

  /**
   * Closing the store invalidates every batch and iterator made from it.
   */
  @Override
  void close() throws RocksStoreException;

}

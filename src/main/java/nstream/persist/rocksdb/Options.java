/*
 * Holds optional tuning for opening the store: writeBufferSize goes to each column family,
 * maxWalSize caps total WAL size and smallDb turns on RocksDB's small-database tuning. Unset sizes
 * read back as empty Optionals so RocksDB defaults stay, and setters reject zero or negative
 * sizes.
 */
package nstream.persist.rocksdb;

import java.util.Optional;

public class Options {

  private Long writeBufferSize = null;
  private Long maxWalSize = null;
  private boolean smallDb = false;

  public Optional<Long> getWriteBufferSize() {
    return Optional.ofNullable(this.writeBufferSize);
  }

  public void setWriteBufferSize(long size) {
    if (size <= 0) {
      throw new IllegalArgumentException("The write buffer size must be positive.");
    }
    this.writeBufferSize = size;
  }

  public Optional<Long> getMaxWalSize() {
    return Optional.ofNullable(this.maxWalSize);
  }

  public void setMaxWalSize(long size) {
    if (size <= 0) {
      throw new IllegalArgumentException("The write ahead log size must be positive.");
    }
    this.maxWalSize = size;
  }

  public void setSmallDb(boolean flag) {
    this.smallDb = flag;
  }

  public boolean smallDb() {
    return this.smallDb;
  }

}

package nstream.persist.rocksdb;

/**
 * Result of serializing contents into a buffer supplied by the storage engine.
 *
 * The storage engine uses the result as feedback to determine whether the buffer has to grow.
 */
public enum WriteResult {
  /**
   * The provided buffer did not suffice to serialize the contents of the value being written, so it has to grow.
   */
  Overflow,

  /**
   * The contents have been written into the buffer.
   */
  Done

}

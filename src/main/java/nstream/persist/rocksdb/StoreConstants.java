package nstream.persist.rocksdb;

/**
 * Byte counts shared by the key layout in Keys and the prefix extractor in Keyspace.
 */
public final class StoreConstants {

  /**
   * Number of bytes of a lane identifier.
   */
  public static final int ID_KEY_SIZE = 8;

  /**
   * Size of the prefix of map entry keys: the lane identifier followed by a single tag byte.
   */
  public static final int MAP_PREFIX_SIZE = ID_KEY_SIZE + 1;

  private StoreConstants() {}

}

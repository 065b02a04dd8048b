/*
 * Writes RocksDB keys into a cleared buffer, left unflipped: a value key is the lane id as an
 * 8-byte big-endian long, a map key adds tag byte 0, and the map upper bound adds tag byte 1.
 */
package nstream.persist.rocksdb;

import java.nio.ByteBuffer;

final class Keys {

  private static final byte MAP_LB = 0;
  private static final byte MAP_UB = 1;

  private Keys() {
  }

  public static void putValueKey(long laneId, ByteBuffer buffer) {
    buffer.clear();
    buffer.putLong(laneId);
  }

  private static void putMapBound(long laneId, byte tag, ByteBuffer buffer) {
    buffer.clear();
    buffer.putLong(laneId);
    buffer.put(tag);
  }

  public static void putMapKey(long laneId, ByteBuffer buffer) {
    putMapBound(laneId, MAP_LB, buffer);
  }

  public static void putMapUpperBound(long laneId, ByteBuffer buffer) {
    putMapBound(laneId, MAP_UB, buffer);
  }

}

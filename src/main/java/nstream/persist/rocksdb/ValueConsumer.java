/*
 * Serializer callback; returns Overflow when the buffer is too small.
 */
package nstream.persist.rocksdb;

import java.nio.ByteBuffer;

@FunctionalInterface
public interface ValueConsumer {

  WriteResult consume(ByteBuffer buffer);

}

/*
 * Opens and runs the RocksDB database behind the store, with the default column family plus lane,
 * value and map families. Lane names map to numeric ids assigned from an in-memory counter that
 * starts at the persisted count; values and map entries are keyed by those ids through Keys. Reads
 * go straight to the database, while writes are gathered in RocksBatch objects that call back into
 * commitBatch and the handle getters. close must follow all batch and iterator use, as it releases
 * the database and handles they rely on.
 */
package nstream.persist.rocksdb;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyHandle;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.DBOptions;
import org.rocksdb.ReadOptions;
import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;

/**
 * The implementation of the persistent store interface in RocksDB.
 */
class RocksStore implements RocksStoreApi {

  /**
   * Initial sizes of direct buffers for keys and values; readers and batches grow them when data
   * is larger.
   */
  final static int KEY_INIT_BUFFER = 32;
  final static int INIT_BUFFER = 256;
  private final static int KEY_NAME_INIT_BUFFER = 64;
  private final static byte[] COUNT = "count".getBytes(StandardCharsets.UTF_8);
  private final static byte[] LANE_PREFIX = "lane/".getBytes(StandardCharsets.UTF_8);
  private final static long ID_INCR = 1;
  /**
   * The 8-byte little-endian encoding of 1, merged into the count for each new lane. The lane
   * keyspace's UInt64AddOperator adds values in RocksDB's fixed64 encoding, which is little-endian.
   */
  private final static byte[] INCR = new byte[8];

  static {
    // The native RocksDB library must be loaded before any RocksDB object below is created.
    RocksDB.loadLibrary();

    ByteBuffer buf = ByteBuffer.wrap(INCR).order(ByteOrder.LITTLE_ENDIAN);
    buf.putLong(ID_INCR);
  }

  private final DBOptions options;
  private final RocksDB db;
  private final ReadOptions readOpts;
  private final WriteOptions writeOpts;
  private final ColumnFamilyHandle defaultHandle;
  private final ColumnFamilyHandle lanesHandle;
  private final ColumnFamilyHandle valuesHandle;
  private final ColumnFamilyHandle mapHandle;
  /**
   * Next lane id to hand out; it starts at the stored count, so ids continue after a restart.
   */
  private final AtomicLong laneCounter;

  RocksStore(DBOptions options,
                    RocksDB db,
                    long count,
                    ColumnFamilyHandle defaultHandle,
                    ColumnFamilyHandle lanesHandle,
                    ColumnFamilyHandle valuesHandle,
                    ColumnFamilyHandle mapHandle) {
    this.options = options;
    this.db = db;
    this.readOpts = createReadOpts();
    this.writeOpts = new WriteOptions();

    this.defaultHandle = defaultHandle;
    this.lanesHandle = lanesHandle;
    this.valuesHandle = valuesHandle;
    this.mapHandle = mapHandle;

    this.laneCounter = new AtomicLong(count);
  }

  private static ByteBuffer makeBuffer() {
    return ByteBuffer.allocateDirect(INIT_BUFFER);
  }

  private static ReadOptions createReadOpts() {
    ReadOptions opts = new ReadOptions();
    // Iterators stop once keys leave the seek key's prefix; with the map family's 9-byte prefix
    // extractor, a map scan stays inside one lane.
    opts.setPrefixSameAsStart(true);
    return opts;
  }

  static DBOptions dbOptions(Options options) {
    DBOptions opts = new DBOptions();
    opts.setCreateIfMissing(true);
    opts.setCreateMissingColumnFamilies(true);
    opts.setMaxBackgroundJobs(Runtime.getRuntime().availableProcessors());
    if (options.smallDb()) {
      opts.optimizeForSmallDb();
    }
    opts.setIncreaseParallelism(Runtime.getRuntime().availableProcessors());
    options.getMaxWalSize().ifPresent(opts::setMaxTotalWalSize);
    return opts;
  }

  /**
   * A missing count is initialized to 0. An 8-byte value is read as little-endian, as the
   * merge operator writes it, and any other length is treated as corruption.
   */
  private static long initCount(RocksDB db, ColumnFamilyHandle cf) throws RocksDBException, RocksStoreException {
    byte[] countTarget = new byte[8];
    int size = db.get(cf, COUNT, countTarget);
    switch (size) {
      case RocksDB.NOT_FOUND:
        Arrays.fill(countTarget, (byte) 0);
        // An 8-byte zero is stored so later merges of INCR have a base to add to.
        db.put(cf, COUNT, countTarget);
        return 0;
      case 8:
        ByteBuffer buffer = ByteBuffer.wrap(countTarget).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getLong();
      default:
        throw new RocksStoreException("Lane counter is corrupted.");
    }
  }

  /**
   * Opens an instance of the persistent store at filesystem path {@code path}.
   *
   * If the path does not exist, then that directory is created to bootstrap the store.
   *
   * @param path filesystem location of the store.
   * @param opts configuration values for various RocksDB parameters.
   * @return an instance of the storage engine from which you can create batches.
   * @throws RocksDBException If the underlying store (i.e. RocksDB) had an error.
   * @throws RocksStoreException If the lane counter is corrupted.
   */
  public static RocksStore open(String path, Options opts) throws RocksDBException, RocksStoreException {
    final int n = Keyspace.values().length;
    // Handles come back in descriptor order: 0 is default, then Lane, Value and Map in enum order,
    // which the indices 1, 2 and 3 below depend on.
    ArrayList<ColumnFamilyDescriptor> descriptors = new ArrayList<>(n + 1);
    descriptors.add(new ColumnFamilyDescriptor(RocksDB.DEFAULT_COLUMN_FAMILY, new ColumnFamilyOptions()));
    for (Keyspace ks : Keyspace.values()) {
      descriptors.add(ks.descriptor(opts));
    }
    ArrayList<ColumnFamilyHandle> handles = new ArrayList<>(n + 1);
    DBOptions dbOptions = RocksStore.dbOptions(opts);
    final RocksDB db = RocksDB.open(dbOptions, path, descriptors, handles);
    ColumnFamilyHandle lanesHandle = handles.get(1);
    final long count;
    try {
      count = initCount(db, lanesHandle);
    } catch (RocksDBException | RocksStoreException ex) {
      handles.forEach(ColumnFamilyHandle::close);
      db.close();
      dbOptions.close();
      throw ex;
    }
    return new RocksStore(dbOptions, db, count, handles.get(0), lanesHandle, handles.get(2), handles.get(3));
  }

  @Override
  public void close() throws RocksStoreException {
    // The WAL is synced and the handles closed in the body; try-with-resources then closes write
    // options, read options, the database and DB options in that reverse order.
    try (DBOptions ignored1 = options; RocksDB dbHandle = db; ReadOptions ignored2 = readOpts;
         WriteOptions ignored3 = writeOpts) {
      dbHandle.syncWal();
      defaultHandle.close();
      lanesHandle.close();
      valuesHandle.close();
      mapHandle.close();
    } catch (RocksDBException ex) {
      throw new RocksStoreException(ex);
    }
  }

  @Override
  public Batch createBatch() {
    return new RocksBatch(this);
  }

  void commitBatch(WriteBatch batch) throws RocksStoreException {
    try {
      this.db.write(this.writeOpts, batch);
    } catch (RocksDBException ex) {
      throw new RocksStoreException(ex);
    }
  }

  /**
   * Builds "lane/" plus the UTF-8 name, retrying with a doubled buffer and fresh encoder on
   * overflow: a 100-character ASCII name overflows 64 bytes, then fits 105 bytes in 128. Any
   * result other than underflow, such as unmappable input, throws.
   */
  private ByteBuffer serLaneKey(String name) throws RocksStoreException {
    int len = KEY_NAME_INIT_BUFFER;
    ByteBuffer target;
    CoderResult result;
    while (true) {
      target = ByteBuffer.allocateDirect(len);
      target.put(LANE_PREFIX);
      CharsetEncoder encoder = StandardCharsets.UTF_8.newEncoder();
      result = encoder.encode(CharBuffer.wrap(name), target, true);
      if (!result.isOverflow()) {
        break;
      }
      len = 2 * len;
      if (len < 0) {
        throw new OutOfMemoryError();
      }
    }
    if (result.isUnderflow()) {
      target.flip();
      return target;
    } else {
      throw new RocksStoreException(String.format("Name could not be encoded as UTF8. Bytes: [%s]", Arrays.toString(name.getBytes())));
    }
  }

  /**
   * The +1 merge on the count and the name-to-id entry go in one batch, so both persist or neither
   * does. With a counter of 5, id 5 is returned and the stored count becomes 6.
   */
  private long newId(ByteBuffer key, ByteBuffer idBuffer) throws RocksDBException {
    final long id = this.laneCounter.getAndIncrement();
    try (WriteBatch batch = new WriteBatch()) {
      batch.merge(this.lanesHandle, COUNT, INCR);
      idBuffer.clear();
      idBuffer.putLong(id);
      idBuffer.flip();
      batch.put(this.lanesHandle, key, idBuffer);
      this.db.write(this.writeOpts, batch);
    }
    return id;
  }

  @Override
  public synchronized long idFor(String key) throws RocksStoreException {
    ByteBuffer idTarget = ByteBuffer.allocateDirect(StoreConstants.ID_KEY_SIZE);
    ByteBuffer keyBuffer = serLaneKey(key);
    try {
      int size = this.db.get(this.lanesHandle, this.readOpts, keyBuffer, idTarget);
      switch (size) {
        case RocksDB.NOT_FOUND:
          // Restores the key's start position before reuse, as the lookup may have moved it.
          keyBuffer.position(0);
          idTarget.clear();
          return this.newId(keyBuffer, idTarget);
        case StoreConstants.ID_KEY_SIZE:
          return idTarget.getLong();
        default:
          throw new RocksStoreException("Lane counter is corrupted.");
      }
    } catch (RocksDBException ex) {
      throw new RocksStoreException(ex);
    }
  }

  @Override
  public ByteBuffer getValue(long id, ByteBuffer valueBuffer) {
    ByteBuffer keyBuffer = ByteBuffer.allocateDirect(StoreConstants.ID_KEY_SIZE);
    Keys.putValueKey(id, keyBuffer);
    keyBuffer.flip();

    ByteBuffer target = Objects.requireNonNullElseGet(valueBuffer, RocksStore::makeBuffer);
    final int rem = target.remaining();
    try {
      final int actual = this.db.get(this.valuesHandle, this.readOpts, keyBuffer, target);
      if (actual == RocksDB.NOT_FOUND) {
        return null;
      } else if (actual > rem) {
        keyBuffer.position(0);
        target = ByteBuffer.allocateDirect(actual);
        this.db.get(this.valuesHandle, this.readOpts, keyBuffer, target);
      }
      return target;
    } catch (RocksDBException ex) {
      target.clear();
      throw new IllegalArgumentException("Failed to get a value from the Rocks store.", ex);
    }
  }

  @Override
  public MapReadIterator getMap(long laneId) {
    RocksIterator it = this.db.newIterator(this.mapHandle, this.readOpts);
    byte[] prefixBytes = new byte[StoreConstants.MAP_PREFIX_SIZE];
    ByteBuffer prefixBuffer = ByteBuffer.wrap(prefixBytes);
    Keys.putMapKey(laneId, prefixBuffer);
    it.seek(prefixBytes);
    return new MapEntriesIterator(it, KEY_INIT_BUFFER, INIT_BUFFER);
  }

  /**
   * Used by RocksBatch to direct its puts and deletes to the value and map families.
   */
  ColumnFamilyHandle getValueHandle() {
    return this.valuesHandle;
  }

  ColumnFamilyHandle getMapHandle() {
    return this.mapHandle;
  }

}

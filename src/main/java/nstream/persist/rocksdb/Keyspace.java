package nstream.persist.rocksdb;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.CompactionPriority;
import org.rocksdb.UInt64AddOperator;

/**
 * A column family in a RocksDB instance.
 *
 * Column families reside in the same database, but use separate physical backing storage files.
 */
enum Keyspace {

  /**
   * Column family admitting a lane name to identifier mapping.
   */
  Lane(laneIdDescriptor()),

  /**
   * Column family admitting a lane identifier to value mapping, where the value is the most recent state of that lane.
   */
  Value(valueDescriptor()),

  /**
   * Column family admitting an interleaving of keys of map lanes. Each map is associated with its own section and every
   * section is prefixed with the identifier of that lane.
   */
  Map(mapDescriptor());

  /**
   * Receives the shared options built in descriptor(Options) and adds the settings specific to
   * this column family.
   */
  private final Function<ColumnFamilyOptions, ColumnFamilyDescriptor> descriptor;

  Keyspace(Function<ColumnFamilyOptions, ColumnFamilyDescriptor> descriptor) {
    this.descriptor = descriptor;
  }

  private static Function<ColumnFamilyOptions, ColumnFamilyDescriptor> laneIdDescriptor() {
    return options -> {
      // Lets newId bump the stored "count" by merging an increment in the same write batch as the
      // new lane key, with no read-modify-write.
      options.setMergeOperator(new UInt64AddOperator());
      return new ColumnFamilyDescriptor("lane".getBytes(StandardCharsets.UTF_8), options);
    };
  }

  private static Function<ColumnFamilyOptions, ColumnFamilyDescriptor> valueDescriptor() {
    return options -> new ColumnFamilyDescriptor("value".getBytes(StandardCharsets.UTF_8), options);
  }

  private static Function<ColumnFamilyOptions, ColumnFamilyDescriptor> mapDescriptor() {
    return options -> {
      // The 9-byte prefix is the lane id plus tag. With prefixSameAsStart in the read options, a
      // seek stays within one lane's entries.
      options.useFixedLengthPrefixExtractor(StoreConstants.MAP_PREFIX_SIZE);
      return new ColumnFamilyDescriptor("map".getBytes(StandardCharsets.UTF_8), options);
    };
  }

  /**
   * Creates a column family descriptor with all the column family specific options already set.
   *
   * @param opts Database options that may contain overrides for the column family descriptor.
   */
  public ColumnFamilyDescriptor descriptor(Options opts) {
    ColumnFamilyOptions cfOptions = new ColumnFamilyOptions();
    cfOptions.setLevelCompactionDynamicLevelBytes(true);
    cfOptions.setCompactionPriority(CompactionPriority.ByCompensatedSize);
    // The write buffer override, when present, applies to every keyspace alike.
    opts.getWriteBufferSize().ifPresent(cfOptions::setWriteBufferSize);
    return this.descriptor.apply(cfOptions);
  }

}

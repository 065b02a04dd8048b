/*
 * Public entry point opening the store at a path, rethrowing RocksDB errors as
 * RocksStoreException.
 */
package nstream.persist.rocksdb;

import org.rocksdb.RocksDBException;

public final class StoreFactory {

  private StoreFactory() {

  }

  public static RocksStoreApi open(String path, Options options) throws RocksStoreException {
    try {
      return RocksStore.open(path, options);
    } catch (RocksDBException ex) {
      throw new RocksStoreException(ex);
    }
  }

}

/*
 * Checked exception for store failures, built from a message or wrapping another exception.
 */
package nstream.persist.rocksdb;

public class RocksStoreException extends Exception {

  private static final long serialVersionUID = -6258550129984587628L;

  public RocksStoreException(String msg) {
    super(msg);
  }

  public RocksStoreException(Exception ex) {
    super(ex);
  }

}

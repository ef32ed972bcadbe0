/*
 * Callback that receives the returned rows, one row per call.
 */
package TordeRex;

/**
 * Receives each row a request returns; committing it is up to the listener.
 */
public interface RowListener {
    void onRow(DataItem row) throws DriverException;
}

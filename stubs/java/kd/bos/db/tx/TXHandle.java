/* Stand-in for the form platform: a transaction; closing the outermost one commits it, or rolls the store back when marked. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final boolean outermost;

    TXHandle(boolean outermost) {
        this.outermost = outermost;
    }

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        TX.end(outermost);
    }
}

/* Stand-in for the form platform: a holder a method fills in for its caller. */
package kd.bos.dataentity;

public class RefObject<T> {
    private T value;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}

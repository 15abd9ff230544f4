/* Stand-in for the form platform: hears the cells of a grid being packed for the client. */
package kd.bos.form.control.events;

public interface PackageDataListener {
    void packageData(PackageDataEvent e);
}

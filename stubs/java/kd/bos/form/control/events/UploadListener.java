/* Stand-in for the form platform: hears uploads to a form; a plug-in that hears none keeps the defaults. */
package kd.bos.form.control.events;

public interface UploadListener {
}

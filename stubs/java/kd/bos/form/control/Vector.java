/* Stand-in for the form platform: a vector icon; a click reaches its click listeners. */
package kd.bos.form.control;

public class Vector extends Control {
}

/* Stand-in for the form platform: an entry shown as cards; hiding a child control of a card is shown to the user. */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int row, String... keys) {
        log((visible ? "show " : "hide ") + String.join(", ", keys) + " in card " + row);
    }
}

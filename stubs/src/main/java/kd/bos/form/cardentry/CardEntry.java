// Stand-in for the host platform: a card list showing entry rows.
package kd.bos.form.cardentry;

import kd.bos.form.control.AbstractGrid;

public class CardEntry extends AbstractGrid {
}

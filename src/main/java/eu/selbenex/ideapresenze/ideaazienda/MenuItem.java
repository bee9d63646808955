/*
 * Menu entry pairing an item code with a string resource id. Enabled state is fixed by the
 * constructor, while isSelected starts false and is left for callers to change.
 */
package eu.selbenex.ideapresenze.ideaazienda;

public class MenuItem  {
    public int itemCode;
    public int itemStringRes;
    public boolean isEnabled;
    public boolean isSelected = false;
    public MenuItem(int itemCode, int itemStringRes, boolean isEnabled) {
        this.itemCode = itemCode;
        this.itemStringRes = itemStringRes;
        this.isEnabled = isEnabled;
    }
}

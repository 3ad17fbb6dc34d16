/**
 * A list of text ids firstId..firstId+count-1. selected and top are item positions; hidden items
 * are skipped when the selection moves. At most visibleRows visible items from top are drawn.
 */
public final class Menu {
    public int count;
    public int firstId;
    public boolean[] hidden;
    public int selected;
    public int top;
    public int visibleRows;
    public int width;
    public int height;

    public Menu(int count, int firstId) {
        this.count = count;
        this.firstId = firstId;
        this.hidden = new boolean[count];
        this.visibleRows = count;
    }

    public final void setHidden(int textId, boolean b) {
        this.hidden[textId - this.firstId] = b;
    }

    public final void selectItem(int textId) {
        this.selected = textId - this.firstId;
    }

    public final void resetSelection() {
        this.top = 0;
        this.selected = 0;
        while (this.selected < this.count - 1 && this.hidden[this.selected]) {
            this.selected++;
        }
    }

    // Moves to the nearest visible item above or below; at either end the selection stays.
    public final void moveSelection(boolean up) {
        int i = this.selected;
        do {
            i += up ? -1 : 1;
        } while (i >= 0 && i < this.count && this.hidden[i]);

        if (i < 0 || i >= this.count) {
            return;
        }
        this.selected = i;
        if (this.selected < this.top) {
            this.top = this.selected;
        }
        while (countVisible(this.top, this.selected) > this.visibleRows) {
            this.top++;
        }
    }

    public final int countVisible(int from, int to) {
        int n = 0;
        for (int i = from; i <= to; i++) {
            if (!this.hidden[i]) {
                n++;
            }
        }
        return n;
    }
}

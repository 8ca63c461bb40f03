package app.com.lightwave.connected.ui;

/**
 * row and subitem both point to the selected cell.
 */
public interface TableRowListener {

    void onRowSelected(int row, int subitem);
}

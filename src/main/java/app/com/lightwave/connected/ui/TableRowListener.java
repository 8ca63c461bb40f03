package app.com.lightwave.connected.ui;

/**
 * rowId (the row's view id) and subitem both point to the selected cell.
 */
public interface TableRowListener {

    void onRowSelected(int rowId, int subitem);
}

/*
 * Callback invoked with the Table.TableCell that received a click.
 */
package de.obvitix.cubeware.table;

import de.obvitix.cubeware.api.model.Table;

public interface CellClickAction {

    public void onCellClick(Table.TableCell cell);

}

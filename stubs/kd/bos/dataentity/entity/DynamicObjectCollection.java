/*
 * Stand-in for the host platform's collection of data objects: the rows of an entry or a query.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    /**
     * Appends an empty entry row and hands it back to be filled.
     */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(null);
        add(row);
        return row;
    }
}

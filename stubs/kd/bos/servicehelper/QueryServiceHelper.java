/*
 * Stand-in for the host platform's query service: flat rows holding only the selected properties.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (DynamicObject stored : DataStore.find(entityName, filters, null)) {
            DynamicObject row = rows.addNew();
            for (String field : selectFields.split(",")) {
                // A dotted field reads null in this stub, unlike the platform query, which follows
                // the reference.
                row.set(field.trim(), stored.get(field.trim()));
            }
        }
        return rows;
    }
}

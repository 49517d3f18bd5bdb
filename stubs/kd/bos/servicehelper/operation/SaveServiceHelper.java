/*
 * Stand-in for the host platform's save service.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class SaveServiceHelper {

    public static void update(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            DataStore.save(object);
        }
    }
}

/* Stand-in of the kd.bos form platform (a host program not available here): writes records into the store. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SaveServiceHelper {

    public static void save(DynamicObject... records) {
        for (DynamicObject record : records) {
            BusinessDataServiceHelper.save(record);
        }
    }

    public static void update(DynamicObject record) {
        save(record);
    }
}

/* Stand-in of the kd.bos form platform (a host program not available here): what a record's JSON holds. The stand-in has
 * no property metadata, so every value is written whatever is set here. */
package kd.bos.dataentity.serialization;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectSerializationBinder {

    public DynamicObjectSerializationBinder(DynamicObjectType type) {
    }

    public void setOnlyDbProperty(boolean onlyDbProperty) {
    }
}

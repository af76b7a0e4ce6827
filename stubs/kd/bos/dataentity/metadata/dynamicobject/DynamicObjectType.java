/* Stand-in of the kd.bos form platform (a host program not available here): a record's type, named after its entity or entry. */
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

/* Stand-in of the kd.bos form platform (a host program not available here): the field an event is about. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}

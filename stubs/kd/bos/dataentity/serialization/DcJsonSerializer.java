/* Stand-in of the kd.bos form platform (a host program not available here): a record as JSON, with its type, values,
 * references and entries. The stand-in has no multi-language values, so the locale setting changes nothing. */
package kd.bos.dataentity.serialization;

public class DcJsonSerializer {

    public DcJsonSerializer(DynamicObjectSerializationBinder binder) {
    }

    public void setIsLocaleValueFull(boolean isLocaleValueFull) {
    }

    public String serializeToString(Object obj, Object context) {
        return SerializationUtils.toJsonString(obj);
    }
}

/* Stand-in of the kd.bos form platform (a host program not available here): UI texts; only the given text, no translations. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return description;
    }
}

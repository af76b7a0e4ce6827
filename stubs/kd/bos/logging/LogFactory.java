/* Stand-in of the kd.bos form platform (a host program not available here): loggers that write to standard error. */
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return e -> {
            System.err.println(clazz.getName() + ": " + e);
            e.printStackTrace();
        };
    }
}

/* Stand-in of the kd.bos form platform (a host program not available here): a logger. */
package kd.bos.logging;

public interface Log {

    void error(Throwable e);
}

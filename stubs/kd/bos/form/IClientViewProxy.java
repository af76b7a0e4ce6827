/* Stand-in of the kd.bos form platform (a host program not available here): calls to controls on the client. */
package kd.bos.form;

public interface IClientViewProxy {

    void invokeControlMethod(String key, String methodName, Object... args);
}

/* Stand-in for the form platform: calls a method of a platform service by name. */
package kd.bos.service;

public interface DispatchService {
    Object invoke(String factory, String serviceName, String methodName, Object... args) throws Exception;
}

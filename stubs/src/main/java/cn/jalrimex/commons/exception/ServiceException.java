// Stand-in for the SDK maker's commons library, which can't be had: only what the SDK calls.
package cn.jalrimex.commons.exception;

public class ServiceException extends RuntimeException {
    public ServiceException(Throwable cause) {
        super(cause);
    }
}

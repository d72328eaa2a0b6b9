// Stand-in for the SDK maker's HTTP starter, which can't be had: only what the SDK calls.
package cn.jalrimex.springboot.starter.http.exception;

public class HttpException extends RuntimeException {
    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}

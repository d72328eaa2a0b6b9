// Stand-in for the SDK maker's HTTP starter, which can't be had: only what the SDK calls, doing
// real HTTP with httpclient5 and JSON with Jackson.
package cn.jalrimex.springboot.starter.http;

import cn.jalrimex.springboot.starter.http.exception.HttpException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.ByteArrayEntity;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.support.ClassicRequestBuilder;

/**
 * Chained get/post, header, param and content calls fill one builder; execute opens a new default
 * httpclient5 client for each call and buffers the status and body into Response. Response.check
 * rejects statuses outside 200–299, and Result.check rejects envelope codes other than 200, with
 * HttpException; all JSON goes through one shared Jackson mapper that ignores unknown fields.
 */
public class HttpRequest {
    private static final ObjectMapper MAPPER =
            new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private final ClassicRequestBuilder builder;

    private HttpRequest(ClassicRequestBuilder builder) {
        this.builder = builder;
    }

    public static HttpRequest get(String url) {
        return new HttpRequest(ClassicRequestBuilder.get(url));
    }

    public static HttpRequest post(String url) {
        return new HttpRequest(ClassicRequestBuilder.post(url));
    }

    public HttpRequest header(String name, String value) {
        builder.addHeader(name, value);
        return this;
    }

    public HttpRequest param(String name, String value) {
        builder.addParameter(name, value);
        return this;
    }

    public HttpRequest content(Object content) {
        try {
            builder.setEntity(
                    new ByteArrayEntity(MAPPER.writeValueAsBytes(content), ContentType.APPLICATION_JSON));
        } catch (IOException e) {
            throw new HttpException(e.getMessage(), e);
        }
        return this;
    }

    public Response execute() {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            return client.execute(
                    builder.build(),
                    response ->
                            new Response(
                                    response.getCode(),
                                    response.getEntity() == null
                                            ? new byte[0]
                                            : EntityUtils.toByteArray(response.getEntity())));
        } catch (IOException e) {
            throw new HttpException(e.getMessage(), e);
        }
    }

    public record Response(int status, byte[] body) {
        public Response check() {
            if (status < 200 || status > 299) {
                throw new HttpException("HTTP " + status, null);
            }
            return this;
        }

        public byte[] asByteArray() {
            return body;
        }

        public <T> Result<T> asResult(Class<T> type) {
            try {
                return MAPPER.readValue(
                        body, MAPPER.getTypeFactory().constructParametricType(Result.class, type));
            } catch (IOException e) {
                throw new HttpException(e.getMessage(), e);
            }
        }
    }

    /** The envelope {"code": 200, "message": "...", "data": ...}. */
    public record Result<T>(int code, String message, T data) {
        public Result<T> check() {
            if (code != 200) {
                throw new HttpException(message, null);
            }
            return this;
        }

        public T getData() {
            return data;
        }
    }
}

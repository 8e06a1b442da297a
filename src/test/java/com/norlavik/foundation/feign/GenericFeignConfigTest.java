/*
 * Builds a Feign client with the error decoder and retryer of GenericFeignConfig and calls a JDK
 * HttpServer that answers with whatever status the request path names. A success decodes as the
 * body text. A 4xx or 5xx answer becomes an RsException that carries the status, the response
 * body, the request JSON as a map and the method key. A port with no listener fails with a message
 * naming the URL.
 */
package com.norlavik.foundation.feign;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

import com.norlavik.foundation.exception.RsException;
import com.sun.net.httpserver.HttpServer;

import feign.Feign;
import feign.Headers;
import feign.Param;
import feign.RequestLine;
import feign.Retryer;
import feign.codec.ErrorDecoder;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

/* A calling service's Feign client built with the beans of GenericFeignConfig, against a local HTTP server */
@SpringJUnitConfig(GenericFeignConfig.class)
class GenericFeignConfigTest {

    interface Remote {
        @RequestLine("POST /{status}")
        @Headers("Content-Type: application/json")
        String call(@Param("status") int status, String body);
    }

    @Autowired
    ErrorDecoder errorDecoder;
    @Autowired
    Retryer retryer;

    HttpServer server;

    @BeforeEach
    void start() throws Exception {
        // answers with the status named by the path, and a body naming it
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // For /404, the body is answer /404 and substring(1) gives the status 404.
            byte[] body = ("answer " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(exchange.getRequestURI().getPath().substring(1)), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    Remote remote(int port) {
        // Only the decoder and the retryer come from the configuration; everything else is Feign's
        // default.
        return Feign.builder().errorDecoder(errorDecoder).retryer(retryer).target(Remote.class, "http://localhost:" + port);
    }

    @Test
    void successDecodesAsUsual() {
        assertThat(remote(server.getAddress().getPort()).call(200, "{}")).isEqualTo("answer /200");
    }

    @Test
    void clientAndServerErrorsThrowRsException() {
        for (int status : new int[]{404, 503}) {
            RsException failure = catchThrowableOfType(RsException.class, () -> remote(server.getAddress().getPort()).call(status, "{\"sku\":\"A1\"}"));
            assertThat(failure.getStatus()).isEqualTo(status);
            assertThat(failure.getResponse()).isEqualTo("answer /" + status);
            // The JSON body that was sent is read back as a map.
            assertThat(failure.getRequest()).isEqualTo(Map.of("sku", "A1"));
            // The method key takes Feign's Type#method(parameter types) form.
            assertThat(failure.getRsMessage()).isEqualTo("Remote#call(int,String)");
        }
    }

    @Test
    void anUnreachableHostFailsAtOnce() throws Exception {
        int closed;
        // Opening and then closing a socket yields a port where nothing listens.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        RsException failure = catchThrowableOfType(RsException.class, () -> remote(closed).call(200, "{}"));
        assertThat(failure).hasMessage("Url : http://localhost:" + closed + "/200 is not reachable");
    }
}

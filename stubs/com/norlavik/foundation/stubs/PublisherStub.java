/*
 * Stand-in for Google Cloud Pub/Sub's publish service, which cannot be had here: a local gRPC
 * server with the Publisher service's Publish call. It keeps what it receives per topic and answers
 * with message ids. A real PubSubTemplate reaches it through a plaintext channel to its port.
 */
package com.norlavik.foundation.stubs;

import com.google.pubsub.v1.PublishRequest;
import com.google.pubsub.v1.PublishResponse;
import com.google.pubsub.v1.PubsubMessage;

import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class PublisherStub implements AutoCloseable {

    private static final String SERVICE = "google.pubsub.v1.Publisher";

    private final Map<String, List<PubsubMessage>> received = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();
    private final Server server;

    public PublisherStub() throws IOException {
        MethodDescriptor<PublishRequest, PublishResponse> publish = MethodDescriptor.<PublishRequest, PublishResponse>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE, "Publish"))
                .setRequestMarshaller(ProtoUtils.marshaller(PublishRequest.getDefaultInstance()))
                .setResponseMarshaller(ProtoUtils.marshaller(PublishResponse.getDefaultInstance()))
                .build();
        server = NettyServerBuilder.forAddress(new InetSocketAddress("localhost", 0))
                .addService(ServerServiceDefinition.builder(SERVICE).addMethod(publish, ServerCalls.asyncUnaryCall(this::publish)).build())
                .build()
                .start();
    }

    private void publish(PublishRequest request, StreamObserver<PublishResponse> response) {
        PublishResponse.Builder ids = PublishResponse.newBuilder();
        for (PubsubMessage message : request.getMessagesList()) {
            received.computeIfAbsent(request.getTopic(), topic -> new CopyOnWriteArrayList<>()).add(message);
            ids.addMessageIds(String.valueOf(lastId.incrementAndGet()));
        }
        response.onNext(ids.build());
        response.onCompleted();
    }

    public int getPort() {
        return server.getPort();
    }

    /** The messages published to a topic, by its full name (projects/p/topics/t). */
    public List<PubsubMessage> received(String topic) {
        return received.getOrDefault(topic, List.of());
    }

    @Override
    public void close() {
        server.shutdownNow();
    }
}

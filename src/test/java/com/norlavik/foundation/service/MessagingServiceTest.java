/*
 * Checks that MessagingService.send routes a payload by the job's destination type. JMS and Azure
 * Bus types both land on a JMS queue named in the job's queue config, Pub/Sub publishes JSON to a
 * local gRPC stub, and API, MIF and custom types call overridable hooks. Each test builds the
 * service through messaging(), which records hook calls in the shared hooks list, and feeds it a
 * job from job() plus caller headers from headers(). The assertions pin down how configured
 * headers win over caller ones and which headers are dropped.
 */
package com.norlavik.foundation.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.GrpcTransportChannel;
import com.google.api.gax.rpc.FixedTransportChannelProvider;
import com.google.cloud.spring.pubsub.core.PubSubConfiguration;
import com.google.cloud.spring.pubsub.core.PubSubTemplate;
import com.google.cloud.spring.pubsub.core.publisher.PubSubPublisherTemplate;
import com.google.cloud.spring.pubsub.core.subscriber.PubSubSubscriberTemplate;
import com.google.cloud.spring.pubsub.support.DefaultPublisherFactory;
import com.google.cloud.spring.pubsub.support.DefaultSubscriberFactory;
import com.google.pubsub.v1.PubsubMessage;
import com.norlavik.foundation.prop.JobProp;
import com.norlavik.foundation.stubs.PublisherStub;

import io.grpc.ManagedChannelBuilder;

import jakarta.jms.TextMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.jupiter.api.Test;
import org.springframework.jms.connection.CachingConnectionFactory;
import org.springframework.jms.core.JmsTemplate;

class MessagingServiceTest {

    /**
     * Filled by the hook overrides in messaging(); JUnit makes a new test instance per test
     * method, so the order assertion sees only that test's calls.
     */
    private final List<String> hooks = new ArrayList<>();

    /* A calling service's subclass, with its hooks */
    private MessagingService messaging(JmsTemplate jms, PubSubTemplate pubSub) {
        // The third argument, the SFTP service, is null because none of these tests uses an SFTP
        // destination. Each override records its destination type, the interface name and the
        // payload as one string.
        return new MessagingService(jms, pubSub, null) {
            public void handleMAOApiCall(String interfaceName, JobProp.JobDetail jobDetail, Object message, Map<String, String> headers) {
                hooks.add("MAO_API " + interfaceName + " " + message);
            }

            public void handleMifPost(String interfaceName, JobProp.JobDetail jobDetail, Object message, Map<String, String> headers) {
                hooks.add("POST_MIF " + interfaceName + " " + message);
            }

            public void handleCustomInvoke(String interfaceName, JobProp.JobDetail jobDetail, Object message, Map<String, String> headers) {
                hooks.add("CUSTOM " + interfaceName + " " + message);
            }
        };
    }

    private static JobProp.JobDetail job(JobProp.DestType type, String queue) {
        JobProp.QueueInfo info = new JobProp.QueueInfo();
        info.setName(queue);
        // This configured Organization is expected to replace the caller's value for the same key
        // from headers().
        info.getHeaders().put("Organization", "configured");
        JobProp.JobDetail job = new JobProp.JobDetail();
        job.setDestination(new JobProp.Destination());
        job.getDestination().setDestType(type);
        // Keyed by the interface name that send() receives, which is ITEMS in every test here.
        job.getDestination().getQueues().put("ITEMS", info);
        return job;
    }

    private static Map<String, String> headers() {
        // Copied into a HashMap because Map.of rejects null values, and the null entry added next
        // must reach send() so that its dropping can be checked.
        Map<String, String> headers = new HashMap<>(Map.of("Organization", "caller", "MSG_ID_PK", "m1", "filename", "in/items.csv", "User", "svc"));
        headers.put("empty", null);
        return headers;
    }

    @Test
    void jmsAndAzureBusGoToTheConfiguredQueueWithHeaders() throws Exception {
        // one kept connection keeps the in-VM broker up between send and receive
        JmsTemplate jms = new JmsTemplate(new CachingConnectionFactory(new ActiveMQConnectionFactory("vm://messaging?broker.persistent=false&broker.useJmx=false")));
        // A five-second wait means a message that never arrives ends the test with a failure
        // instead of blocking forever.
        jms.setReceiveTimeout(5_000);
        // Both types are expected to take the same JMS path, so one loop checks them against the
        // queues items.JMS and items.AZURE_BUS.
        for (JobProp.DestType type : List.of(JobProp.DestType.JMS, JobProp.DestType.AZURE_BUS)) {
            messaging(jms, null).send("ITEMS", job(type, "items." + type), "hello " + type, headers());
            TextMessage received = (TextMessage) jms.receive("items." + type);
            assertThat(received.getText()).isEqualTo("hello " + type);
            assertThat(received.getStringProperty("Organization")).isEqualTo("configured");
            assertThat(received.getStringProperty("User")).isEqualTo("svc");
            // MSG_ID_PK is expected to become the JMS correlation ID, while filename and the
            // null-valued header must not become properties.
            assertThat(received.getJMSCorrelationID()).isEqualTo("m1");
            assertThat(received.propertyExists("filename")).isFalse();
            assertThat(received.propertyExists("empty")).isFalse();
        }
    }

    @Test
    void pubSubPublishesJsonWithHeadersAsAttributes() throws Exception {
        try (PublisherStub stub = new PublisherStub()) {
            // Project id local yields the topic path projects/local/topics/items checked below;
            // the channel points at the stub's plaintext port and uses no credentials.
            DefaultPublisherFactory publishers = new DefaultPublisherFactory(() -> "local");
            publishers.setChannelProvider(FixedTransportChannelProvider.create(GrpcTransportChannel.create(
                    ManagedChannelBuilder.forAddress("localhost", stub.getPort()).usePlaintext().build())));
            publishers.setCredentialsProvider(NoCredentialsProvider.create());
            // PubSubTemplate needs a subscriber template too, though only publishing is exercised.
            PubSubTemplate pubSub = new PubSubTemplate(new PubSubPublisherTemplate(publishers),
                    new PubSubSubscriberTemplate(new DefaultSubscriberFactory(() -> "local", new PubSubConfiguration())));
            messaging(null, pubSub).send("ITEMS", job(JobProp.DestType.PUB_SUB, "items"), Map.of("sku", "A1"), headers());
            PubsubMessage received = stub.received("projects/local/topics/items").get(0);
            assertThat(received.getData().toStringUtf8()).isEqualTo("{\"sku\":\"A1\"}");
            // Unlike on JMS, MSG_ID_PK stays here as an attribute, while filename and the
            // null-valued header are still left out.
            assertThat(received.getAttributesMap()).isEqualTo(Map.of("Organization", "configured", "MSG_ID_PK", "m1", "User", "svc"));
        }
    }

    @Test
    void apiMifAndCustomDestinationsCallTheHooks() {
        // Null templates show these three types need neither JMS nor Pub/Sub, and the queue name
        // goes unused because only the hooks run.
        for (JobProp.DestType type : List.of(JobProp.DestType.MAO_API, JobProp.DestType.POST_MIF, JobProp.DestType.CUSTOM)) {
            messaging(null, null).send("ITEMS", job(type, "unused"), "order", headers());
        }
        assertThat(hooks).containsExactly("MAO_API ITEMS order", "POST_MIF ITEMS order", "CUSTOM ITEMS order");
    }
}

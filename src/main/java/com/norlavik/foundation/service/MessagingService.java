/*
 * Routes an outbound message to the destination configured for a job: JMS or Azure Service Bus
 * queues through JmsTemplate, Pub/Sub topics through PubSubTemplate, remote files through
 * SFTPService, or one of three hook methods that subclasses may override. The full send method
 * picks the route from the destination type and merges the configured per-interface headers into
 * the caller's map. For queue routes it also removes null values and the filename key. The shorter
 * send overloads only fill in defaults. The caller's headers map is changed in place, so it must
 * be mutable.
 */
package com.norlavik.foundation.service;

import com.google.cloud.spring.pubsub.core.PubSubTemplate;
import com.norlavik.foundation.aop.logger.LogEntryAndExit;
import com.norlavik.foundation.consts.CommonConstants;
import com.norlavik.foundation.consts.JobConstants;
import com.norlavik.foundation.logger.CustomLogger;
import com.norlavik.foundation.logger.CustomLoggerFactory;
import com.norlavik.foundation.prop.JobProp;
import com.norlavik.foundation.utility.JsonUtils;
import com.norlavik.foundation.utility.QueueHeaderUtils;
import com.norlavik.foundation.utility.StringUtils;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;
import org.apache.commons.io.FilenameUtils;
import org.springframework.jms.core.JmsTemplate;

public abstract class MessagingService {

    private static final CustomLogger log = CustomLoggerFactory.getLogger(MessagingService.class);

    private final JmsTemplate jmsTemplate;
    private final PubSubTemplate pubSubTemplate;
    private final SFTPService sftpService;

    /**
     * Handles MAO_API destinations; the base version only logs a warning, so a subclass must
     * override it for this route to do anything.
     */
    @SuppressWarnings("unused")
    public void handleMAOApiCall(String interfaceName, JobProp.JobDetail jobDetail, Object message, Map<String, String> headers) {
        log.warn("Nothing implemented");
    }

    /**
     * Handles CUSTOM destinations; it only logs a warning unless a subclass overrides it.
     */
    @SuppressWarnings("unused")
    public void handleCustomInvoke(String interfaceName, JobProp.JobDetail jobDetail, Object message, Map<String, String> headers) {
        log.warn("Nothing implemented");
    }

    /**
     * Handles POST_MIF destinations; it only logs a warning unless a subclass overrides it.
     */
    @SuppressWarnings("unused")
    public void handleMifPost(String interfaceName, JobProp.JobDetail jobDetail, Object message, Map<String, String> headers) {
        log.warn("Nothing implemented");
    }

    /**
     * Defaults overrideFileName to true, so SFTP file names are always rebuilt.
     */
    public void send(String interfaceName, JobProp.JobDetail jobDetail, Object message, boolean isDateFolder, Map<String, String> headers) {
        send(interfaceName, jobDetail, message, isDateFolder, headers, true);
    }

    /**
     * Defaults both isDateFolder and overrideFileName to true.
     */
    public void send(String interfaceName, JobProp.JobDetail jobDetail, Object message, Map<String, String> headers) {
        send(interfaceName, jobDetail, message, true, headers, true);
    }

    @LogEntryAndExit
    @SneakyThrows
    public void send(String interfaceName, JobProp.JobDetail jobDetail, Object message, boolean isDateFolder, Map<String, String> headers, boolean overrideFileName) {
        JobProp.Destination destination = jobDetail.getDestination();
        // Nulls are removed first, so the later merge and property setting never see null values.
        headers.values().removeIf(Objects::isNull);
        switch (destination.getDestType()) {
            case AZURE_BUS, JMS -> {
                // interfaceName must have an entry under this destination's queues, because its
                // name and headers are read from that entry.
                var destQueueName = destination.getQueues().get(interfaceName).getName();
                var propHeaders = destination.getQueues().get(interfaceName).getHeaders();
                // Configured headers are added after the caller's, so for the same key the
                // configured value wins.
                headers.putAll(propHeaders);
                // The filename is only used by the SFTP route, so it is dropped here before it can
                // become a message property.
                headers.remove(JobConstants.INPUT_FILE_NAME);
                // The post-processor copies every remaining header onto the JMS message before it
                // is sent.
                this.jmsTemplate.convertAndSend(destQueueName, message, m -> generateMessageWithHeader(m, headers));
                log.debug("Message published --> destinationName - {}, msg - {}, header - {}  ", destQueueName, JsonUtils.convert(message), JsonUtils.convert(headers));
            }
            case PUB_SUB -> {
                var destQueueName = destination.getQueues().get(interfaceName).getName();
                var propHeaders = destination.getQueues().get(interfaceName).getHeaders();
                headers.putAll(propHeaders);
                headers.remove(JobConstants.INPUT_FILE_NAME);
                // get() blocks until the publish future completes, so a failed publish surfaces
                // here as an exception instead of being lost.
                pubSubTemplate.publish(destQueueName, JsonUtils.getBytes(message), headers).get();
                log.debug("Message published --> destinationName - {}, msg - {}, header - {} ", destQueueName, JsonUtils.convert(message), JsonUtils.convert(headers));
            }
            case SFTP -> {
                var destPath = destination.getPaths().get(interfaceName).getPath();
                // Message type and extension come from the caller's headers; missing ones default
                // to an empty string and json.
                String messageType = headers.getOrDefault(CommonConstants.MSG_TYPE, "");
                String fileExtension = headers.getOrDefault(CommonConstants.FILE_EXTENSION, "json");
                String fileName = null;
                if (overrideFileName) {
                    fileName = FilenameUtils.getName(headers.get(JobConstants.INPUT_FILE_NAME));
                    // Example: filename header "in/order.xml", MSG_TYPE "ORD" and interfaceName
                    // "INV" give "order-<r>-ORD-INV.json", where <r> is the result of
                    // StringUtils.generateRandomNumber(4). Without a filename header, the current
                    // LocalDateTime text becomes the base.
                    fileName = String.format("%s-%s-%s-%s.%s", fileName != null ? FilenameUtils.removeExtension(fileName) : LocalDateTime.now().toString(),
                            StringUtils.generateRandomNumber(4), messageType, interfaceName, fileExtension);
                } else {
                    // Without override, the header name is used as given, stripped of any
                    // directory part.
                    fileName = FilenameUtils.getName(headers.get(JobConstants.INPUT_FILE_NAME));
                }
                // String payloads are written as their UTF-8 bytes and anything else as JSON
                // bytes. With isDateFolder the file goes into a subfolder of destPath named after
                // today's ISO date.
                sftpService.createFile(message instanceof String ? ((String) message).getBytes(StandardCharsets.UTF_8) : JsonUtils.getBytes(message), destPath + "/" + (isDateFolder ? LocalDate.now().toString() : ""), fileName);
                log.debug("Message published --> destinationName - {}/{}/{}.{}, msg - {} ", destPath, isDateFolder ? LocalDate.now().toString() : "", fileName, fileExtension, JsonUtils.convert(message));
            }
            case MAO_API -> this.handleMAOApiCall(interfaceName, jobDetail, message, headers);
            case POST_MIF -> this.handleMifPost(interfaceName, jobDetail, message, headers);
            case CUSTOM -> this.handleCustomInvoke(interfaceName, jobDetail, message, headers);
            default -> throw new IllegalArgumentException("Invalid destination: " + destination);
        }
    }

    /**
     * Copies every header as a string property and uses the MSG_ID_PK header as the JMS
     * correlation ID.
     */
    private Message generateMessageWithHeader(Message m, Map<String, String> headers) throws JMSException {
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            m.setStringProperty(key, value);
        }
        m.setJMSCorrelationID(headers.get(QueueHeaderUtils.MSG_ID_PK));
        return m;
    }

    public MessagingService(final JmsTemplate jmsTemplate, final PubSubTemplate pubSubTemplate, final SFTPService sftpService) {
        this.jmsTemplate = jmsTemplate;
        this.pubSubTemplate = pubSubTemplate;
        this.sftpService = sftpService;
    }
}

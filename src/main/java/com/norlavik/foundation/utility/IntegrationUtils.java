/*
 * Builds the Spring Integration SFTP pieces a file job is wired from: an inbound synchronizer and
 * local message source that pull matching, settled files from a remote root, a poller that applies
 * the job's schedule and enabled flag, header enrichment for move paths, outbound gateways that
 * move, upload or create remote files, and a caching session factory. Two static in-memory
 * metadata stores are shared by every flow in the JVM. The remote store remembers accepted remote
 * names and the local store remembers accepted local paths, so each file is handed on once until
 * removeFileFromMetaData drops both entries.
 */
package com.norlavik.foundation.utility;

import com.norlavik.foundation.consts.FileConstants;
import com.norlavik.foundation.logger.CustomLogger;
import com.norlavik.foundation.logger.CustomLoggerFactory;
import com.norlavik.foundation.prop.JobProp;
import com.norlavik.foundation.prop.SFTPProp;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.TimeZone;
import java.util.function.Consumer;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.auth.password.PasswordIdentityProvider;
import org.apache.sshd.client.keyverifier.DefaultKnownHostsServerKeyVerifier;
import org.apache.sshd.client.keyverifier.RejectAllServerKeyVerifier;
import org.apache.sshd.sftp.client.SftpClient;
import org.springframework.core.task.TaskExecutor;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.integration.aop.ReceiveMessageAdvice;
import org.springframework.integration.core.GenericHandler;
import org.springframework.integration.dsl.HeaderEnricherSpec;
import org.springframework.integration.dsl.Pollers;
import org.springframework.integration.dsl.SourcePollingChannelAdapterSpec;
import org.springframework.integration.file.filters.AbstractFileListFilter;
import org.springframework.integration.file.filters.CompositeFileListFilter;
import org.springframework.integration.file.filters.LastModifiedFileListFilter;
import org.springframework.integration.file.filters.SimplePatternFileListFilter;
import org.springframework.integration.file.remote.gateway.AbstractRemoteFileOutboundGateway;
import org.springframework.integration.file.remote.session.CachingSessionFactory;
import org.springframework.integration.file.remote.session.SessionFactory;
import org.springframework.integration.file.support.FileExistsMode;
import org.springframework.integration.metadata.SimpleMetadataStore;
import org.springframework.integration.sftp.dsl.Sftp;
import org.springframework.integration.sftp.filters.SftpPersistentAcceptOnceFileListFilter;
import org.springframework.integration.sftp.filters.SftpSimplePatternFileListFilter;
import org.springframework.integration.sftp.gateway.SftpOutboundGateway;
import org.springframework.integration.sftp.inbound.SftpInboundFileSynchronizer;
import org.springframework.integration.sftp.inbound.SftpInboundFileSynchronizingMessageSource;
import org.springframework.integration.sftp.session.DefaultSftpSessionFactory;
import org.springframework.integration.sftp.session.SftpRemoteFileTemplate;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.MessageHeaders;

public class IntegrationUtils {
    private static final CustomLogger log = CustomLoggerFactory.getLogger(IntegrationUtils.class);
    /**
     * Keyed by the remote root directory plus the file name, as
     * SftpPersistentAcceptOnceFileListFilter builds its keys. Being static, the store is shared by
     * every synchronizer this class creates, and being in-memory its entries last only as long as
     * the JVM.
     */
    private static final SimpleMetadataStore sftpFileMetadataStore = new SimpleMetadataStore();
    /**
     * Keyed by the local file's absolute path. Only whether a key is present matters; the stored
     * value is never read.
     */
    private static final SimpleMetadataStore localFileMetaDataStore = new SimpleMetadataStore();


    /**
     * Remote files are left in place and keep their modification time locally. The filter checks
     * age first, then name pattern, then accept-once, so a file skipped for being too new is not
     * yet recorded as seen.
     */
    public static SftpInboundFileSynchronizer inboundFileSynchronizer(SessionFactory<SftpClient.DirEntry> sessionFactory, String rootDirectory, String filePattern, long delayInSeconds) {
        SftpInboundFileSynchronizer inboundFileSynchronizer = new SftpInboundFileSynchronizer(sessionFactory);
        inboundFileSynchronizer.setDeleteRemoteFiles(false);
        inboundFileSynchronizer.setPreserveTimestamp(true);

        inboundFileSynchronizer.setRemoteDirectory(rootDirectory);
        inboundFileSynchronizer.setFilter(new CompositeFileListFilter(List.of(
                        new CustomCompositeSFTPFilters(delayInSeconds,
                                new SftpSimplePatternFileListFilter(filePattern),
                                new SftpPersistentAcceptOnceFileListFilter(sftpFileMetadataStore, rootDirectory)
                        )
                )
        ));
        return inboundFileSynchronizer;
    }

    /**
     * Copies land in FileConstants.TEMP_FOLDER/<rootDirectory>/FileConstants.WORK, and the folder
     * is created on demand. The local filter applies the same delay and pattern again and then its
     * own accept-once check, so a copy already emitted is not emitted again.
     */
    public static SftpInboundFileSynchronizingMessageSource inboundFileSftpSource(SftpInboundFileSynchronizer inboundFileSynchronizer, String rootDirectory, String filePattern, long delayInSeconds) {
        SftpInboundFileSynchronizingMessageSource source = new SftpInboundFileSynchronizingMessageSource(inboundFileSynchronizer);
        source.setLocalDirectory(new File(FileConstants.TEMP_FOLDER, rootDirectory + "/" + FileConstants.WORK));
        source.setAutoCreateLocalDirectory(true);
        source.setLocalFilter(new CompositeFileListFilter(List.of(
                        new CustomCompositeLocalFilters(new LastModifiedFileListFilter(delayInSeconds),
                                new SimplePatternFileListFilter(filePattern)
                        )
                )
        ));
        return source;
    }

    /**
     * For root "inbound" and drop "drop", file_remoteDirectory is "/inbound/", FROM_PATH is
     * "/inbound/drop/<name>" and TO_PATH is "/inbound/MAOWork/<name>". The directory names are
     * placed inside single-quoted SpEL literals, so they must not contain a single quote, and
     * payload must have a getName() method.
     */
    public static void enrichHeaders(HeaderEnricherSpec headerEnricherSpec, JobProp.JobDetail jobDetail) {
        String rootPath = "/" + jobDetail.getRootDirectory() + "/";
        String dropPath = rootPath + jobDetail.getDropDirectory() + "/";
        headerEnricherSpec
                .headerExpression("file_remoteDirectory", "'" + rootPath + "'")
                .headerExpression(FileConstants.FROM_PATH, "'" + dropPath + "' + payload.getName()")
                .headerExpression(FileConstants.TO_PATH, "'" + rootPath + "MAOWork/' + payload.getName()");
    }


    /**
     * The rename runs right here, when the method is called, not when the returned template is
     * used. A source path that is missing is skipped without error. A missing header becomes the
     * string "null" through String.valueOf, and exists then looks for that path.
     */
    public static SftpRemoteFileTemplate sftpRemoteFileMoveTemplate(SessionFactory<SftpClient.DirEntry> sessionFactory, MessageHeaders headers) {
        SftpRemoteFileTemplate fileTemplate = new SftpRemoteFileTemplate(sessionFactory);
        String from = String.valueOf(headers.get(FileConstants.FROM_PATH));
        String to = String.valueOf(headers.get(FileConstants.TO_PATH));
        if (fileTemplate.exists(from)) {
            log.info("Moving file from {} to {}", from, to);
            fileTemplate.rename(from, to);
        }
        fileTemplate.setAutoCreateDirectory(true);
        return fileTemplate;
    }

    /**
     * Each message builds the move template, which performs the rename as a side effect, and then
     * passes the payload through unchanged.
     */
    public static GenericHandler<Object> sftpRemoteFileMoveAdapter(SessionFactory<SftpClient.DirEntry> sessionFactory) {
        return (payload, headers) -> {
            Sftp.outboundAdapter(sftpRemoteFileMoveTemplate(sessionFactory, headers), FileExistsMode.REPLACE);
            return payload;
        };
    }


    /**
     * A cron expression, when present, takes priority over the fixed delay and is read in the JVM
     * default time zone; either way the job's file limit, enabled flag and executor apply.
     */
    public static Consumer<SourcePollingChannelAdapterSpec> generatePoller(JobProp.JobDetail jobDetail, TaskExecutor filePollingTaskExecutor) {
        // isIsenabled() is read once, when the consumer is applied, so the advice keeps that value
        // for the life of the adapter.
        return sourcePolling ->
                sourcePolling.poller((jobDetail.getCron() != null ?
                        Pollers.cron(jobDetail.getCron(), TimeZone.getDefault()) :
                        Pollers.fixedDelay(Duration.ofSeconds(jobDetail.getPollFrequencyInSecond())))
                                .maxMessagesPerPoll(jobDetail.getMaxFilesPerPoll())
                                .advice(new MessagePollingControlAdvice(jobDetail.isIsenabled()))
                                .taskExecutor(filePollingTaskExecutor)
                );
    }

    /**
     * Issues an MV from the path in the header named fromPath to the path in the header named
     * toPath. Missing target directories are created and an existing target is replaced.
     */
    public static MessageHandler sftpFileMoveHandler(SessionFactory<SftpClient.DirEntry> sessionFactory) {
        SftpOutboundGateway sftpOutboundGateway = new SftpOutboundGateway(sessionFactory, AbstractRemoteFileOutboundGateway.Command.MV.getCommand(), "headers['fromPath']");
        sftpOutboundGateway.setRenameExpression(new SpelExpressionParser().parseExpression("headers['toPath']"));
        sftpOutboundGateway.setAutoCreateDirectory(true);
        sftpOutboundGateway.setFileExistsMode(FileExistsMode.REPLACE);
        sftpOutboundGateway.setLoggingEnabled(true);
        sftpOutboundGateway.setUseTemporaryFileName(false);
        return sftpOutboundGateway;
    }

    /**
     * Uploads the payload with PUT into the directory from the file_remoteDirectory header, with
     * the remote name taken from file_name through the rename expression. It writes straight to
     * the final name and overwrites any existing file.
     */
    public static MessageHandler sftpFileUploadHandler(SessionFactory<SftpClient.DirEntry> sessionFactory) {
        SftpOutboundGateway sftpOutboundGateway = new SftpOutboundGateway(sessionFactory, AbstractRemoteFileOutboundGateway.Command.PUT.getCommand(), "payload");
        sftpOutboundGateway.setAutoCreateDirectory(true);
        sftpOutboundGateway.setFileExistsMode(FileExistsMode.REPLACE);
        sftpOutboundGateway.setLoggingEnabled(true);
        sftpOutboundGateway.setUseTemporaryFileName(false);
        sftpOutboundGateway.setRemoteDirectoryExpression(new SpelExpressionParser().parseExpression("headers['file_remoteDirectory']"));
        sftpOutboundGateway.setRenameExpression(new SpelExpressionParser().parseExpression("headers['file_name']"));
        return sftpOutboundGateway;
    }

    /**
     * Same PUT target as the upload handler, but with the "-R" option, and the remote name is set
     * through the file-name expression instead of the rename expression.
     */
    public static MessageHandler sftpFileCreateHandler(SessionFactory<SftpClient.DirEntry> sftpSessionFactory) {
        SftpOutboundGateway sftpOutboundGateway = new SftpOutboundGateway(sftpSessionFactory, AbstractRemoteFileOutboundGateway.Command.PUT.getCommand(), "payload");
        sftpOutboundGateway.setOptions("-R");
        sftpOutboundGateway.setAutoCreateDirectory(true);
        sftpOutboundGateway.setLoggingEnabled(true);
        sftpOutboundGateway.setFileExistsMode(FileExistsMode.REPLACE);
        sftpOutboundGateway.setUseTemporaryFileName(false);
        sftpOutboundGateway.setRemoteDirectoryExpression(new SpelExpressionParser().parseExpression("headers['file_remoteDirectory']"));
        sftpOutboundGateway.setFileNameExpression(new SpelExpressionParser().parseExpression("headers['file_name']"));
        return sftpOutboundGateway;
    }


    /**
     * Poller advice: when pollingActive is false, beforeReceive returns false and the poll is
     * skipped, so a disabled job never receives a message. After a message is received, the advice
     * puts the file name into the logging context of the polling thread and logs where the file
     * came from. It casts the payload to File, so it only suits file message sources.
     */
    public static class MessagePollingControlAdvice implements ReceiveMessageAdvice {
        private boolean pollingActive;

        public boolean beforeReceive(Object source) {
            return pollingActive;
        }

        public Message<?> afterReceive(Message<?> result, Object source) {
            if (result != null) {
                LoggerUtils.setFileNameInContext(((File) result.getPayload()).getName());
                log.info("Local File - {} polled from - {}; timeStamp- {}",
                        result.getHeaders().get("file_name"),
                        result.getHeaders().get("file_remoteDirectory"),
                        result.getHeaders().getTimestamp() != null ? DateUtils.convertLongDate(result.getHeaders().getTimestamp()) : ""
                );
            }
            return result;
        }

        public MessagePollingControlAdvice(final boolean pollingActive) {
            this.pollingActive = pollingActive;
        }
    }

    /**
     * Gate for remote entries. A file is rejected while its age is at or under the threshold, then
     * it must match the pattern, and only then is it offered to the accept-once filter, which
     * records it.
     */
    public static class CustomCompositeSFTPFilters extends AbstractFileListFilter<SftpClient.DirEntry> {
        private final long thresholdInSeconds;
        private final SftpSimplePatternFileListFilter simplePatternFileListFilter;
        private final SftpPersistentAcceptOnceFileListFilter sftpPersistentAcceptOnceFileListFilter;

        @Override
        public boolean accept(SftpClient.DirEntry file) {
            long currentTime = System.currentTimeMillis();
            long fileModifiedTime = file.getAttributes().getModifyTime().toMillis();
            long diff = currentTime - fileModifiedTime;
            // skip files modified too recently; they may still be being written
            if (diff <= thresholdInSeconds * 1000) {
                return false;
            }
            boolean accepted = simplePatternFileListFilter.accept(file);
            if (accepted) {
                log.debug("SFTPFile - {} polled with attr- {}", file.getFilename(), file.getAttributes());
                return sftpPersistentAcceptOnceFileListFilter.accept(file);
            } else {
                return false;
            }
        }

        public CustomCompositeSFTPFilters(final long thresholdInSeconds, final SftpSimplePatternFileListFilter simplePatternFileListFilter, final SftpPersistentAcceptOnceFileListFilter sftpPersistentAcceptOnceFileListFilter) {
            this.thresholdInSeconds = thresholdInSeconds;
            this.simplePatternFileListFilter = simplePatternFileListFilter;
            this.sftpPersistentAcceptOnceFileListFilter = sftpPersistentAcceptOnceFileListFilter;
        }
    }

    /**
     * Short-circuit && makes isEligibleToProcess, which records the path, run only for files that
     * are old enough and match the pattern.
     */
    public static class CustomCompositeLocalFilters extends AbstractFileListFilter<File> {
        private final LastModifiedFileListFilter lastModifiedFileListFilter;
        private final SimplePatternFileListFilter simplePatternFileListFilter;

        @Override
        public boolean accept(File file) {
            return lastModifiedFileListFilter.accept(file)
                    && simplePatternFileListFilter.accept(file)
                    && isEligibleToProcess(file);
        }

        /**
         * Records the path the first time it is seen and accepts it; any later call for the same
         * path is rejected until the entry is removed.
         */
        private boolean isEligibleToProcess(File file) {
            if (localFileMetaDataStore.get(file.getAbsolutePath()) == null) {
                localFileMetaDataStore.put(file.getAbsolutePath(), StringUtils.generateRandomNumber(4));
                return true;
            }
            return false;
        }

        public CustomCompositeLocalFilters(final LastModifiedFileListFilter lastModifiedFileListFilter, final SimplePatternFileListFilter simplePatternFileListFilter) {
            this.lastModifiedFileListFilter = lastModifiedFileListFilter;
            this.simplePatternFileListFilter = simplePatternFileListFilter;
        }
    }

    /**
     * Must be called once a file is finished if it may be picked up again under the same name.
     * sourceDirectory must equal the rootDirectory given to inboundFileSynchronizer, because the
     * remote key is that prefix plus the bare file name; null or empty gives the name alone. The
     * local key is the full path as given.
     */
    public static void removeFileFromMetaData(String sourceDirectory, Path absolutePath) {
        sftpFileMetadataStore.remove((org.springframework.util.StringUtils.hasLength(sourceDirectory) ? sourceDirectory : "") + absolutePath.getFileName().toString());
        localFileMetaDataStore.remove(absolutePath.toString());
    }

    /**
     * Hosts missing from known_hosts are rejected by the RejectAllServerKeyVerifier fallback. The
     * second constructor argument false asks for a new session per connection, and
     * CachingSessionFactory then reuses up to cacheSize of them.
     */
    public static SessionFactory<SftpClient.DirEntry> getDirEntrySessionFactory(SFTPProp.SFTPCred sftpCred, int cacheSize) {
        SshClient sshClient = SshClient.setUpDefaultClient();
        sshClient.setServerKeyVerifier(new DefaultKnownHostsServerKeyVerifier(RejectAllServerKeyVerifier.INSTANCE, true));
        DefaultSftpSessionFactory factory = new DefaultSftpSessionFactory(sshClient, false);
        factory.setHost(sftpCred.getHost());
        factory.setPort(sftpCred.getPort());
        factory.setUser(sftpCred.getUsername());
        // The client is handed in, so it carries the password and the key verifier itself.
        sshClient.setPasswordIdentityProvider(PasswordIdentityProvider.wrapPasswords(sftpCred.getPassword()));
        return new CachingSessionFactory<>(factory, cacheSize);
    }
}

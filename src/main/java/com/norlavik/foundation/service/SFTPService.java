/*
 * Wraps SftpMessagingGateway for moving, uploading and creating remote files. Each method logs its
 * target before calling the gateway. On any exception it logs the failure with the paths involved
 * and rethrows the same exception, so callers still see it.
 */
package com.norlavik.foundation.service;

import com.norlavik.foundation.batch.integration.SftpMessagingGateway;
import com.norlavik.foundation.logger.CustomLogger;
import com.norlavik.foundation.logger.CustomLoggerFactory;

import java.io.File;

public class SFTPService {

    private static final CustomLogger log = CustomLoggerFactory.getLogger(SFTPService.class);

    private final SftpMessagingGateway sftpMessagingGateway;

    /**
     * from and to are passed straight through to the gateway and used here only for logging.
     */
    public void moveFile(final File file, final String from, final String to) {
        log.info("Moving file from {} to {}", from, to);
        try {
            sftpMessagingGateway.moveFile(file, from, to);
        } catch (Exception e) {
            log.error("Failed to move file from {} to {}", from, to, e);
            throw e;
        }
    }

    public void uploadFile(final File file, final String remoteDir, final String fileName) {
        log.info("Upload file - {}/{}", remoteDir, fileName);
        try {
            sftpMessagingGateway.uploadFile(file, remoteDir, fileName);
        } catch (Exception e) {
            log.error("Failed to Upload file - {}/{}", remoteDir, fileName, e);
            throw e;
        }
    }

    /**
     * MessagingService calls this for SFTP destinations, passing the payload bytes and a folder
     * that may carry a date suffix.
     */
    public void createFile(final byte[] content, final String remoteDir, final String fileName) {
        log.info("Create file - {}/{}", remoteDir, fileName);
        try {
            sftpMessagingGateway.createFile(content, remoteDir, fileName);
        } catch (Exception e) {
            log.error("Failed to Create file - {}/{}", remoteDir, fileName, e);
            throw e;
        }
    }

    public SFTPService(final SftpMessagingGateway sftpMessagingGateway) {
        this.sftpMessagingGateway = sftpMessagingGateway;
    }
}

/*
 * Declares three operations that return nothing, whose arguments become a message payload plus
 * headers: a local file with from and to path headers to move, a local file to upload, and raw
 * bytes to write as a named remote file.
 */
package com.norlavik.foundation.batch.integration;

import com.norlavik.foundation.consts.FileConstants;

import java.io.File;

import org.springframework.messaging.handler.annotation.Header;
import org.springframework.messaging.handler.annotation.Payload;

/* gateway interface used for spring integration */
public interface SftpMessagingGateway {

    void moveFile(@Payload File file, @Header(FileConstants.FROM_PATH) String fromPath, @Header(FileConstants.TO_PATH) String toPath);

    void uploadFile(@Payload File file, @Header("file_remoteDirectory") String remoteDirectory, @Header("file_name") String fileName);

    void createFile(@Payload byte[] content, @Header("file_remoteDirectory") String remoteDirectory, @Header("file_name") String fileName);

}

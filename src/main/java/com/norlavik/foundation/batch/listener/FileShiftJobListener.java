/*
 * After a batch job ends, moves its input file on the SFTP side to a success or error directory
 * depending on the exit status, deletes the local copy and clears the file's integration metadata.
 * All inputs come from the job parameters, so afterJob does nothing more than log when no input
 * file name was passed. The class is abstract and its two boolean hooks default to true;
 * subclasses override them to skip the success move or the metadata clear for particular
 * parameters.
 */
package com.norlavik.foundation.batch.listener;

import com.norlavik.foundation.consts.FileConstants;
import com.norlavik.foundation.consts.JobConstants;
import com.norlavik.foundation.logger.CustomLogger;
import com.norlavik.foundation.logger.CustomLoggerFactory;
import com.norlavik.foundation.service.SFTPService;
import com.norlavik.foundation.utility.DateUtils;
import com.norlavik.foundation.utility.FileUtils;
import com.norlavik.foundation.utility.IntegrationUtils;
import com.norlavik.foundation.utility.JobUtils;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.apache.commons.io.FilenameUtils;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;

/* listener for job that move files after its completion */
@AllArgsConstructor
public abstract class FileShiftJobListener implements JobExecutionListener {

    private static final CustomLogger log = CustomLoggerFactory.getLogger(FileShiftJobListener.class);

    private final SFTPService sftpService;

    /**
     * Only gates the move after a completed run; the move after a stopped or failed run ignores
     * this hook.
     */
    public boolean isFileMoveToSuccessAllowed(Map<String, String> parameters) {
        return true;
    }

    public boolean isMetaDataClearAllowed(Map<String, String> parameters) {
        return true;
    }

    @Override
    public void beforeJob(JobExecution jobExecution) {
    }

    @Override
    public void afterJob(JobExecution jobExecution) {
        final Map<String, String> parameters = JobUtils.getParametersMap(jobExecution);


        log.debug("Processed File - {}, rowCount - {}, storeNo - {}, transactionNumber - {}",
                parameters.get(JobConstants.INPUT_FILE_NAME), parameters.get(JobConstants.TOTAL_ROW_COUNT), parameters.get(JobConstants.STORE_NO), parameters.get(JobConstants.TRANSACTION_NUMBER));

        // Without an input file name there is nothing to move, delete or clear.
        if (parameters.containsKey(JobConstants.INPUT_FILE_NAME)) {
            compute(jobExecution, parameters);
        }
    }

    private void compute(final JobExecution jobExecution, Map<String, String> parameters) {
        // The parameter holds the local path of the input file; its last segment is the name used
        // to build the remote paths.
        Path inputDirectoryAbsolutePath = Path.of(parameters.get(JobConstants.INPUT_FILE_NAME));

        String fileName = inputDirectoryAbsolutePath.getFileName().toString();

        /* builds working, processed and error paths */

        String rawFileName = FilenameUtils.getBaseName(fileName);
        // Example: for orders.csv the base name is orders and the extension csv, so the success
        // and error names become orders_<current time>.csv, while the working path keeps
        // orders.csv unchanged.
        String extension = FilenameUtils.getExtension(fileName);
        String workingPath = FileUtils.generatePath(FileConstants.FULL_PATH_FORMAT, parameters.get(JobConstants.SOURCE_DIRECTORY), FileConstants.WORK, fileName);
        String processedPath = FileUtils.generatePath(FileConstants.FULL_PATH_FORMAT, parameters.get(JobConstants.SOURCE_DIRECTORY), FileConstants.SUCCESS, String.format("%s_%s.%s", rawFileName, DateUtils.getCurrentTimeInString(), extension));
        String failedPath = FileUtils.generatePath(FileConstants.FULL_PATH_FORMAT, parameters.get(JobConstants.SOURCE_DIRECTORY), FileConstants.ERROR, String.format("%s_%s.%s", rawFileName, DateUtils.getCurrentTimeInString(), extension));

        /* Moves file to 'working' directory first and then to 'processed' directory */
        /* Move file to success path after completion */
        if (ExitStatus.COMPLETED.getExitCode().equalsIgnoreCase(jobExecution.getExitStatus().getExitCode()) && isFileMoveToSuccessAllowed(parameters)) {
            sftpService.moveFile(inputDirectoryAbsolutePath.toFile(), workingPath, processedPath);
        }

        /* Move file to failed path after failure */
        if (ExitStatus.STOPPED.getExitCode().equalsIgnoreCase(jobExecution.getExitStatus().getExitCode()) || ExitStatus.FAILED.getExitCode().equalsIgnoreCase(jobExecution.getExitStatus().getExitCode())) {
            // Only the first line of the exit description is logged, so a multi-line description
            // such as a stack trace is reduced to its first line.
            log.error("Job Failed, InterfaceName - {}, rowCount - {}, storeNo - {}, transactionNumber - {},  reason - {},",
                    parameters.get(JobConstants.INPUT_FILE_NAME), parameters.get(JobConstants.TOTAL_ROW_COUNT), parameters.get(JobConstants.STORE_NO), parameters.get(JobConstants.TRANSACTION_NUMBER),
                    Arrays.stream(jobExecution.getExitStatus().getExitDescription().split("\n")).findFirst().orElse(null));
            // Exit codes other than COMPLETED, STOPPED and FAILED, and a completed run whose hook
            // returns false, move nothing, yet the local file is still deleted below.
            sftpService.moveFile(inputDirectoryAbsolutePath.toFile(), workingPath, failedPath);
        }

        /* deletes file in local after moving */
        FileUtils.deleteFileIfExist(inputDirectoryAbsolutePath.toFile());

        // Runs after the local delete whatever the exit status was, unless the hook returns false.
        if (isMetaDataClearAllowed(parameters)) {
            IntegrationUtils.removeFileFromMetaData(parameters.get(JobConstants.ROOT_DIRECTORY), inputDirectoryAbsolutePath);
        }
    }
}

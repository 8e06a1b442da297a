/*
 * Local file helpers for failure records: creating a file and its parent directories on demand,
 * appending lines, deleting files, and building failure paths and names. Failures are logged and
 * swallowed rather than thrown. The create and append methods signal failure only by returning
 * null or writing nothing.
 */
package com.norlavik.foundation.utility;

import com.norlavik.foundation.logger.CustomLogger;
import com.norlavik.foundation.logger.CustomLoggerFactory;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;

public class FileUtils {

    private static final CustomLogger log = CustomLoggerFactory.getLogger(FileUtils.class);

    /**
     * Deletion errors are logged, not thrown, so callers cannot tell whether the file is gone.
     */
    public static void deleteFileIfExist(final File file) {
        if (file.exists()) {
            log.info("Deleting local file - {}", file);
            try {
                Files.delete(file.toPath());
            } catch (Exception e) {
                log.error("Failed to delete local file - {} ", file, e);
            }
        }
    }

    /**
     * Each call writes a newline before the line, so a freshly created file starts with an empty
     * first line.
     */
    public static void appendIntoFile(final String path, final String line) {
        File file = createFileIfNotExist(path);
        if (file == null) {
            return;
        }
        try (FileWriter fileWriter = new FileWriter(file.getAbsoluteFile(), true)) { //always append
            // Start the new content on a new line.
            fileWriter.append("\n");
            fileWriter.write(line);
        } catch (IOException e) {
            log.error("Failed to write the failure content - {}", path, e);
        }
    }

    public static File createFileIfNotExist(String finalFilePath) {
        File file = new File(finalFilePath);
        // Parent directories are only created when the file itself is missing.
        if (!file.getAbsoluteFile().exists()) {
            //create parent directories
            try {
                org.apache.commons.io.FileUtils.createParentDirectories(file);
            } catch (IOException e) {
                log.error("Failed to create local Error directory - {}", finalFilePath, e);
                return null;
            }
        }
        // create file and not append
        if (!file.exists()) {
            try {
                org.apache.commons.io.FileUtils.touch(file);
            } catch (IOException e) {
                log.error("Failed to create local failure file - {}", finalFilePath, e);
                return null;
            }
        }
        // Null is returned instead whenever directory or file creation failed.
        return file;
    }

    public static String getFailureDirPath(final Path filePath, final String fileName) {
        // Goes two levels up from filePath and then into MAOError, joined with backslashes. For a
        // filePath of root/in/data.csv the result is root\MAOError\ followed by fileName with
        // _failed appended.
        return filePath.getParent().getParent() + "\\MAOError\\" + FileUtils.getFailureFileName(fileName);
    }

    public static String generatePath(String format, String... values) {
        // MessageFormat fills {0}, {1} and so on, so "{0}/out/{1}" with "a" and "b" gives
        // "a/out/b". Single quotes in format act as escapes.
        return MessageFormat.format(format, values);
    }

    public static String getFailureFileName(final String filePath) {
        // For example, "orders.csv" becomes "orders.csv_failed".
        return filePath + "_failed";
    }

}

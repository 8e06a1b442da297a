/*
 * Deletes old files in remote folders by running shell `find` commands over an SSH exec channel.
 * The public method collects folder paths from every job in the given properties and passes them
 * to the private overload. The overload connects the session once and runs one command per path in
 * turn. It waits for each command's channel to close before moving to the next path, and
 * disconnects the session at the end. getPurgeCommand chooses the command for each path.
 */
package com.norlavik.foundation.utility;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.norlavik.foundation.aop.logger.LogTimeWithEntryAndExit;
import com.norlavik.foundation.consts.FileConstants;
import com.norlavik.foundation.logger.CustomLogger;
import com.norlavik.foundation.logger.CustomLoggerFactory;
import com.norlavik.foundation.prop.JobProp;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SFTPPurgeUtils {

	private static final CustomLogger log = CustomLoggerFactory.getLogger(SFTPPurgeUtils.class);
	private static final int CHANNEL_TIMEOUT = 5000;

	@LogTimeWithEntryAndExit
	public static void purgeSftpFiles(Session session, JobProp jobProp, int days,
			List<String> outputFolderSpecifier) {

		List<String> folderPaths = new ArrayList<>();

		for (JobProp.JobDetail jobDetail : jobProp.values()) {
			// Both root and drop must be set, or none of that job's four local folders are added.
			if (jobDetail.getRootDirectory() != null && jobDetail.getDropDirectory() != null) {
				String rootDir = jobDetail.getRootDirectory();
				String dropDir = jobDetail.getDropDirectory();

				folderPaths.add(rootDir + "/" + dropDir);
				folderPaths.add(rootDir + "/" + FileConstants.SUCCESS);
				folderPaths.add(rootDir + "/" + FileConstants.ERROR);
				folderPaths.add(rootDir + "/" + FileConstants.WORK);
			}

			// Only SFTP destinations add their configured paths, taken as they stand.
			if (jobDetail.getDestination() != null
					&& JobProp.DestType.SFTP.equals(jobDetail.getDestination().getDestType())) {
				folderPaths.addAll(jobDetail.getDestination().getPaths().values().stream()
						.map(JobProp.FileInfo::getPath).toList());
			}
		}
		purgeSftpFiles(session, days, folderPaths, outputFolderSpecifier);
	}

	private static void purgeSftpFiles(Session session, int days, List<String> folderPaths,
			List<String> outputFolderSpecifiers) {
		try {
			// One connection serves every path, and the finally block disconnects it even after a
			// failure.
			session.connect();
			ChannelExec channelExec = null;
			for (String path : folderPaths) {
				String purgeCommand = getPurgeCommand(path, days, outputFolderSpecifiers);
				channelExec = (ChannelExec) session.openChannel("exec");
				channelExec.setCommand(purgeCommand);
				// The true flag keeps System.err open when the channel closes.
				channelExec.setErrStream(System.err, true);

				try (InputStream in = channelExec.getInputStream()) {
					channelExec.connect(CHANNEL_TIMEOUT);
					// This polls once a second until the channel closes, draining any last output
					// before it logs the exit status.
					while (true) {
						// Remote output is read and dropped as it arrives.
						in.skip(in.available());
						if (channelExec.isClosed()) {
							if (in.available() > 0)
								continue;
							log.debug("for path {} exit-status is: {} ", path, channelExec.getExitStatus());
							break;
						}
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							// The purge stops and the interrupt stays set for the caller.
							Thread.currentThread().interrupt();
							return;
						}
					}
				}
				channelExec.disconnect();
			}
		} catch (JSchException | IOException ex) {
			// An error on one path ends the loop, so the later paths are not purged.
			log.error("Failed to purge SFTP files - {}", folderPaths, ex);
		} finally {
			if (session != null) {
				log.info("Purge SFTP location process completed");
				session.disconnect();
			}

		}
	}

	private static String getPurgeCommand(String path, int days, List<String> outputFolderSpecifiers) {
		// For path /data/in and days 7 this gives "find /data/in -maxdepth 1 -type f -mtime +7
		// -delete", which removes only the regular files directly in the folder that are older
		// than 7 whole days.
		String command = "find " + path + " -maxdepth 1 -type f -mtime +" + days + " -delete";
		if (outputFolderSpecifiers != null && !outputFolderSpecifiers.isEmpty()) {
			for (String outputFolder : outputFolderSpecifiers) {
				// This is a substring match, so the first specifier found anywhere in the path
				// picks the recursive command.
				if (path.contains(outputFolder)) {
					log.info("purging output folder Path : {}", path);
					// Output folders lose whole entries at any depth older than the given days, but
					// never the folder itself (-mindepth 1); -prune stops find descending into an
					// entry it is about to remove.
					command = "find " + path + " -mindepth 1 -mtime +" + days + " -prune -exec rm -r {} \\;";
					break;
				}
			}
		}
		log.info("purging file folder Path : {}", path);
		return command;
	}

}

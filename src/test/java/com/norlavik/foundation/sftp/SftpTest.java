/*
 * Runs the SFTP pieces against an in-process Apache MINA SSHD server whose virtual file system is
 * a temp directory. Each test can therefore seed files with file() and inspect results with
 * names() on the local disk. The server starts once in @BeforeAll, and its port reaches the
 * sftp.main properties through @DynamicPropertySource. Config then builds the session factory,
 * three outbound flows, a gateway proxy that routes SftpMessagingGateway methods to those flows,
 * and SFTPService on top. pickUp() registers a polling inbound flow at runtime, and each test that
 * uses it destroys it afterwards. All tests share one root, so each uses its own top folder.
 */
package com.norlavik.foundation.sftp;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.norlavik.foundation.batch.integration.SftpMessagingGateway;
import com.norlavik.foundation.batch.listener.FileShiftJobListener;
import com.norlavik.foundation.prop.JobProp;
import com.norlavik.foundation.prop.SFTPProp;
import com.norlavik.foundation.service.MessagingService;
import com.norlavik.foundation.service.SFTPService;
import com.norlavik.foundation.utility.IntegrationUtils;
import com.norlavik.foundation.utility.SFTPPurgeUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.task.SyncTaskExecutor;
import org.springframework.integration.channel.QueueChannel;
import org.springframework.integration.config.EnableIntegration;
import org.springframework.integration.dsl.IntegrationFlow;
import org.springframework.integration.dsl.context.IntegrationFlowContext;
import org.springframework.integration.file.remote.session.SessionFactory;
import org.springframework.integration.gateway.GatewayMethodMetadata;
import org.springframework.integration.gateway.GatewayProxyFactoryBean;
import org.springframework.integration.sftp.inbound.SftpInboundFileSynchronizer;
import org.springframework.messaging.Message;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.FileSystemUtils;

/* The SFTP parts joined as a calling service joins them, against an Apache MINA SSHD server */
@SpringBootTest(classes = SftpTest.Config.class, properties = {"sftp.main.host=127.0.0.1", "sftp.main.username=user", "sftp.main.password=secret"})
class SftpTest {

    // Shared by every test; its port is read when the context's properties are resolved and when
    // the known_hosts entry is written.
    static SshServer server;
    // Server-side root of the virtual file system, so a remote path /x maps to root/x and tests
    // can check remote results directly on disk.
    static Path root;

    @BeforeAll
    static void startServer() throws Exception {
        Path home = Files.createTempDirectory("sftp-home");
        root = Files.createDirectories(home.resolve("root"));
        // Points user.home at the temp home, so the .ssh/known_hosts written below sits under the
        // home directory the process reports.
        System.setProperty("user.home", home.toString());
        // Removes the local temp folder left by earlier runs; the pick-up test expects its copy at
        // temp/in/drop/MAOWork.
        FileSystemUtils.deleteRecursively(new File("temp"));
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // The host key is generated into the temp home and read back by loadKeys below to build
        // the known_hosts entry.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(home.resolve("host.key")));
        server.setPasswordAuthenticator((user, password, session) -> "user".equals(user) && "secret".equals(password));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        // commands run in the SFTP root, as in a user's home, after a greeting on stdout as some servers print
        server.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", "cd " + root + " && echo welcome && " + command).createShell(channel));
        server.start();
        Files.createDirectories(home.resolve(".ssh"));
        Files.writeString(home.resolve(".ssh/known_hosts"), "[127.0.0.1]:" + server.getPort() + " "
                + PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic()) + "\n");
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    @DynamicPropertySource
    static void port(DynamicPropertyRegistry registry) {
        // The supplier is evaluated when the context is built, after startServer has bound a port.
        registry.add("sftp.main.port", () -> server.getPort());
    }

    @Configuration
    @EnableIntegration
    @EnableConfigurationProperties
    @Import(SFTPProp.class)
    static class Config {
        @Bean
        SessionFactory<SftpClient.DirEntry> sessionFactory(SFTPProp sftpProp) {
            // Uses the main credentials, built from the sftp.main properties above plus the
            // dynamic port.
            return IntegrationUtils.getDirEntrySessionFactory(sftpProp.get("main"), 2);
        }

        @Bean
        IntegrationFlow sftpMove(SessionFactory<SftpClient.DirEntry> sessionFactory) {
            // Each flow ends in nullChannel, so any output of the handler is discarded.
            return flow -> flow.handle(IntegrationUtils.sftpFileMoveHandler(sessionFactory)).nullChannel();
        }

        @Bean
        IntegrationFlow sftpUpload(SessionFactory<SftpClient.DirEntry> sessionFactory) {
            return flow -> flow.handle(IntegrationUtils.sftpFileUploadHandler(sessionFactory)).nullChannel();
        }

        @Bean
        IntegrationFlow sftpCreate(SessionFactory<SftpClient.DirEntry> sessionFactory) {
            return flow -> flow.handle(IntegrationUtils.sftpFileCreateHandler(sessionFactory)).nullChannel();
        }

        @Bean
        GatewayProxyFactoryBean<SftpMessagingGateway> sftpGateway() {
            GatewayProxyFactoryBean<SftpMessagingGateway> gateway = new GatewayProxyFactoryBean<>(SftpMessagingGateway.class);
            Map<String, GatewayMethodMetadata> methods = new HashMap<>();
            // Each pair maps a gateway method name to a flow bean. A lambda IntegrationFlow bean
            // gets an input channel named after the bean with .input appended, which is why that
            // suffix is added.
            for (String[] method : new String[][]{{"moveFile", "sftpMove"}, {"uploadFile", "sftpUpload"}, {"createFile", "sftpCreate"}}) {
                GatewayMethodMetadata metadata = new GatewayMethodMetadata();
                metadata.setRequestChannelName(method[1] + ".input");
                methods.put(method[0], metadata);
            }
            gateway.setMethodMetadataMap(methods);
            return gateway;
        }

        @Bean
        SFTPService sftpService(SftpMessagingGateway sftpMessagingGateway) {
            return new SFTPService(sftpMessagingGateway);
        }
    }

    @Autowired
    SessionFactory<SftpClient.DirEntry> sessionFactory;
    @Autowired
    SFTPService sftpService;
    @Autowired
    IntegrationFlowContext flows;
    @Autowired
    BeanFactory beanFactory;

    // Writes a file under the server root and backdates its modification time by daysOld days,
    // which the pick-up and purge checks use to tell old files from new ones.
    static Path file(String path, String content, int daysOld) throws Exception {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        Files.setLastModifiedTime(file, FileTime.from(Instant.now().minus(daysOld, ChronoUnit.DAYS)));
        return file;
    }

    // Sorts the names so that exact-order assertions don't depend on listing order; the stream is
    // closed to release the directory handle.
    static List<String> names(String dir) throws Exception {
        try (var files = Files.list(root.resolve(dir))) {
            return files.map(f -> f.getFileName().toString()).sorted().toList();
        }
    }

    /* The pick-up flow of a job whose files are dropped in /<rootDirectory>/drop */
    IntegrationFlowContext.IntegrationFlowRegistration pickUp(String rootDirectory, boolean enabled, String cron, QueueChannel picked) throws Exception {
        JobProp.JobDetail job = new JobProp.JobDetail();
        job.setRootDirectory(rootDirectory);
        job.setDropDirectory("drop");
        job.setIsenabled(enabled);
        job.setCron(cron);
        job.setPollFrequencyInSecond(1);
        job.setMaxFilesPerPoll(5);
        // The remote path is absolute from the server root, as in /in/drop for rootDirectory in.
        String drop = "/" + rootDirectory + "/drop";
        SftpInboundFileSynchronizer synchronizer = IntegrationUtils.inboundFileSynchronizer(sessionFactory, drop, "*.csv", 60);
        // Because the synchronizer is built outside the context, it needs the bean factory and
        // afterPropertiesSet before it can run.
        synchronizer.setBeanFactory(beanFactory);
        synchronizer.afterPropertiesSet();
        // generatePoller builds the poller from the job and runs each poll on the poller thread
        // through the SyncTaskExecutor. Matched files are copied locally, headers are enriched
        // from the job, the remote file is moved to the work folder, and the message lands in
        // picked.
        return flows.registration(IntegrationFlow.from(IntegrationUtils.inboundFileSftpSource(synchronizer, drop, "*.csv", 60),
                        IntegrationUtils.generatePoller(job, new SyncTaskExecutor()))
                .enrichHeaders(headers -> IntegrationUtils.enrichHeaders(headers, job))
                .handle(IntegrationUtils.sftpRemoteFileMoveAdapter(sessionFactory))
                .channel(picked)
                .get()).register();
    }

    @Test
    void sessionsOpenOnlyToAKnownHost() throws Exception {
        // Created first, so the listing proves the configured session really reached the server.
        file("known/a.txt", "a", 0);
        try (var session = sessionFactory.getSession()) {
            assertThat(session.listNames("/known")).contains("a.txt");
        }
        SFTPProp.SFTPCred unknown = new SFTPProp.SFTPCred();
        unknown.setHost("localhost");
        unknown.setPort(server.getPort());
        unknown.setUsername("user");
        unknown.setPassword("secret");
        // localhost is absent from known_hosts, so opening a session must fail on host-key
        // validation even though the credentials are right.
        assertThatThrownBy(() -> IntegrationUtils.getDirEntrySessionFactory(unknown, 1).getSession()).hasStackTraceContaining("Server key did not validate");
    }

    @Test
    void pickUpBringsAnOldMatchingFileOnceAndMovesItToWork() throws Exception {
        // a.csv is old and matches. b.txt fails the *.csv pattern. c.csv matches but was just
        // written, and the test expects it to be left behind.
        file("in/drop/a.csv", "a", 1);
        file("in/drop/b.txt", "b", 1);
        file("in/drop/c.csv", "c", 0);
        QueueChannel picked = new QueueChannel();
        var registration = pickUp("in", true, null, picked);
        Message<?> message = picked.receive(10_000);
        // The payload is the local copy, kept under temp in a path that mirrors the remote work
        // folder.
        assertThat(message.getPayload()).isEqualTo(new File("temp/in/drop/MAOWork/a.csv").getAbsoluteFile());
        assertThat(((File) message.getPayload())).hasContent("a");
        // No second message within 2.5 s shows that a.csv is delivered once, even though polls
        // repeat every second.
        assertThat(picked.receive(2_500)).isNull();
        // Destroying the registration first stops the polls before the remote folders are listed.
        registration.destroy();
        assertThat(names("in/MAOWork")).containsExactly("a.csv");
        assertThat(names("in/drop")).containsExactly("b.txt", "c.csv");
    }

    @Test
    void aDisabledJobPicksNothingUpOnItsCron() throws Exception {
        file("off/drop/a.csv", "a", 1);
        QueueChannel picked = new QueueChannel();
        // The cron fires every second, yet the disabled flag is expected to keep the flow from
        // picking anything up.
        var registration = pickUp("off", false, "* * * * * *", picked);
        assertThat(picked.receive(2_500)).isNull();
        registration.destroy();
        assertThat(names("off/drop")).containsExactly("a.csv");
    }

    @Test
    void fileOperationsMoveUploadAndCreate() throws Exception {
        // The missing /out/day folders are expected to be created on the way.
        sftpService.createFile("{}".getBytes(), "/out/day", "x.json");
        assertThat(root.resolve("out/day/x.json")).hasContent("{}");
        Path local = Files.writeString(Files.createTempFile("up", ".csv"), "rows");
        sftpService.uploadFile(local.toFile(), "/up", "y.csv");
        assertThat(root.resolve("up/y.csv")).hasContent("rows");
        // Moves the remote file created above into a new nested folder; the local file is passed
        // along, but the assertions check only remote paths.
        sftpService.moveFile(local.toFile(), "/out/day/x.json", "/moved/deep/x.json");
        assertThat(root.resolve("moved/deep/x.json")).hasContent("{}");
        assertThat(root.resolve("out/day/x.json")).doesNotExist();
    }

    JobExecution finished(File local, ExitStatus status) {
        // Gives the listener the local copy's path and the job's folders as parameters, while the
        // exit status decides where the file goes.
        JobExecution execution = new JobExecution(new JobInstance(1L, "load"), new JobParametersBuilder()
                .addString("filename", local.getPath()).addString("sourceDirectory", "/job").addString("rootDirectory", "/job/drop").toJobParameters());
        execution.setExitStatus(status);
        return execution;
    }

    @Test
    void afterJobShiftsTheFileDeletesTheCopyAndClearsTheMetadata() throws Exception {
        // Anonymous subclass built on the gateway-backed SFTPService, so afterJob moves files on
        // the real server.
        FileShiftJobListener listener = new FileShiftJobListener(sftpService) {
        };
        QueueChannel picked = new QueueChannel();
        // Registered before the file exists, so the first poll after d.csv appears brings it in.
        var registration = pickUp("job", true, null, picked);
        file("job/drop/d.csv", "1", 1);
        File local = (File) picked.receive(10_000).getPayload();
        listener.afterJob(finished(local, ExitStatus.COMPLETED));
        // A completed job's file is expected in success, renamed to d_ plus 17 digits, and its
        // local copy is expected to be deleted.
        assertThat(names("job/success")).singleElement().asString().matches("d_\\d{17}\\.csv");
        assertThat(local).doesNotExist();
        // Dropping the same name again is expected to be picked up a second time, which depends on
        // afterJob having cleared the record that d.csv was already seen.
        file("job/drop/d.csv", "2", 1);
        local = (File) picked.receive(10_000).getPayload();
        // A failed status with a multi-line description is expected to send the file to MAOError
        // and leave the work folder empty.
        listener.afterJob(finished(local, ExitStatus.FAILED.addExitDescription("bad row\nat line 2")));
        registration.destroy();
        assertThat(names("job/MAOError")).singleElement().asString().matches("d_\\d{17}\\.csv");
        assertThat(names("job/MAOWork")).isEmpty();
    }

    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void purgeDeletesOldFilesOfEveryJobFolderAndOldOutputEntries() throws Exception {
        // Each of the job's four folders gets one 10-day-old file and one 1-day-old file.
        for (String dir : List.of("drop", "success", "MAOError", "MAOWork")) {
            file("purge/" + dir + "/old.csv", "", 10);
            file("purge/" + dir + "/new.csv", "", 1);
        }
        // Writing old.json gives its dated folder a fresh modification time, so the folder is
        // backdated again next.
        file("outbox/2020-01-01/old.json", "", 10);
        file("outbox/today/new.json", "", 0);
        Files.setLastModifiedTime(root.resolve("outbox/2020-01-01"), FileTime.from(Instant.now().minus(10, ChronoUnit.DAYS)));
        // the output folder itself is old too, and stays
        Files.setLastModifiedTime(root.resolve("outbox"), FileTime.from(Instant.now().minus(10, ChronoUnit.DAYS)));
        // One job has its folders plus an SFTP destination whose ITEMS path is outbox; the job
        // gone names folders that don't exist.
        JobProp.JobDetail job = new JobProp.JobDetail();
        job.setRootDirectory("purge");
        job.setDropDirectory("drop");
        JobProp.FileInfo outbox = new JobProp.FileInfo();
        outbox.setPath("outbox");
        job.setDestination(new JobProp.Destination());
        job.getDestination().setDestType(JobProp.DestType.SFTP);
        job.getDestination().getPaths().put("ITEMS", outbox);
        JobProp jobProp = new JobProp();
        jobProp.put("purge", job);
        JobProp.JobDetail gone = new JobProp.JobDetail();
        gone.setRootDirectory("gone");
        gone.setDropDirectory("drop");
        jobProp.put("gone", gone);
        // A raw JSch session with host-key checking turned off, which purgeSftpFiles takes
        // directly instead of using the Spring session factory.
        Session session = new JSch().getSession("user", "127.0.0.1", server.getPort());
        session.setPassword("secret");
        session.setConfig("StrictHostKeyChecking", "no");
        // System.err is swapped for a capture stream and restored in finally, so that the
        // complaints from find can be counted.
        PrintStream stderr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            // With 5 as the age argument, the 10-day-old entries are expected to go and the
            // 1-day-old ones to stay.
            SFTPPurgeUtils.purgeSftpFiles(session, jobProp, 5, List.of("outbox"));
            // Writing after the purge and then checking checkError shows that the purge left
            // System.err open.
            System.err.println("still open");
            assertThat(System.err.checkError()).isFalse();
        } finally {
            System.setErr(stderr);
        }
        // each missing folder's complaint from find reaches this process's stderr
        assertThat(err.toString().lines().filter(line -> line.startsWith("find: ")))
                .hasSize(4).allMatch(line -> line.contains("gone/") && line.contains("No such file or directory"));
        assertThat(err.toString()).contains("still open");
        for (String dir : List.of("drop", "success", "MAOError", "MAOWork")) {
            assertThat(names("purge/" + dir)).containsExactly("new.csv");
        }
        // The old dated entry is gone and today's stays, while outbox itself, though also old, is
        // kept.
        assertThat(names("outbox")).containsExactly("today");
    }

    @Test
    void messagingWritesAnSftpDestinationFile() throws Exception {
        // The destination is SFTP with ITEMS mapped to /sent, and MessagingService gets only the
        // SFTP service.
        JobProp.JobDetail job = new JobProp.JobDetail();
        job.setDestination(new JobProp.Destination());
        job.getDestination().setDestType(JobProp.DestType.SFTP);
        JobProp.FileInfo path = new JobProp.FileInfo();
        path.setPath("/sent");
        job.getDestination().getPaths().put("ITEMS", path);
        MessagingService messaging = new MessagingService(null, null, sftpService) {
        };
        // The default send is expected to write the payload as JSON into a folder named after
        // today's date. The file name is built from the incoming file's base name, four digits,
        // msg_type and the interface name.
        messaging.send("ITEMS", job, Map.of("sku", "A1"), new HashMap<>(Map.of("filename", "in/order.xml", "msg_type", "ORD")));
        String today = LocalDate.now().toString();
        assertThat(names("sent/" + today)).singleElement().asString().matches("order-\\d{4}-ORD-ITEMS\\.json");
        assertThat(root.resolve("sent/" + today).toFile().listFiles()[0]).hasContent("{\"sku\":\"A1\"}");
        // With the two false flags, the test expects the text to be written as is, straight under
        // /sent and under the incoming file's own name.
        messaging.send("ITEMS", job, "plain text", false, new HashMap<>(Map.of("filename", "in/order.xml")), false);
        assertThat(root.resolve("sent/order.xml")).hasContent("plain text");
    }
}

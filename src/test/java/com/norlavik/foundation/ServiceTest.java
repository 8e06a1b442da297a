/*
 * Boots the full service on a random port against a local MariaDB database of its own, which the
 * static block drops before the context starts. It defines three settings jobs that the subclasses
 * rely on: counted is an enabled SCHEDULER job with a 2099 cron, polled has no type, and broken is
 * a SCHEDULER job whose class does not exist.
 */
package com.norlavik.foundation;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/* The running service on MariaDB, in a database of the tests' own */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"spring.datasource.url=jdbc:mariadb://localhost:3306/foundation_test?createDatabaseIfNotExist=true",
                "jobs.counted.jobName=propJob", "jobs.counted.type=SCHEDULER", "jobs.counted.isenabled=true",
                "jobs.counted.jobClass=com.norlavik.foundation.quartz.CountingJob", "jobs.counted.cron=0 0 0 1 1 ? 2099",
                "jobs.polled.jobName=pollJob", "jobs.polled.jobClass=com.norlavik.foundation.quartz.CountingJob",
                "jobs.broken.jobName=brokenJob", "jobs.broken.type=SCHEDULER", "jobs.broken.jobClass=no.such.Job"})
public abstract class ServiceTest {

    static {
        // Runs once when the class is loaded, before Spring builds the context.
        dropDatabase("foundation_test");
    }

    @Autowired
    protected TestRestTemplate rest;

    /* Each run starts from an empty database */
    public static void dropDatabase(String name) {
        // Connects to the server without naming a database, so that it can drop one.
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://localhost:3306/", "root", "")) {
            connection.createStatement().execute("DROP DATABASE IF EXISTS " + name);
        } catch (SQLException e) {
            // Unchecked, so that it can escape both the static block and the test helpers.
            throw new IllegalStateException(e);
        }
    }
}

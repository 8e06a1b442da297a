/*
 * Creates a database cleanup procedure at startup and calls it on a cron schedule, but only when
 * purge.batch.enabled is "true". At bean initialisation it runs a classpath SQL script against the
 * injected DataSource. The scheduled method then calls BATCH_TABLE_CLEANUP with the configured
 * retention in days. Both steps use the same DataSource, so the procedure is created in the
 * database that the purge later calls.
 */
package com.norlavik.foundation.batch.service;

import com.norlavik.foundation.logger.CustomLogger;
import com.norlavik.foundation.logger.CustomLoggerFactory;

import jakarta.annotation.PostConstruct;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@EnableScheduling
@ConditionalOnProperty(value = "purge.batch.enabled", havingValue = "true")
public class BatchPurgeService {

    private static final CustomLogger log = CustomLoggerFactory.getLogger(BatchPurgeService.class);

    @Autowired
    private DataSource dataSource;

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * Falls back to 60 when the property is absent. The value is written straight into the CALL
     * text.
     */
    @Value("${purge.batch.retentionDays:60}")
    private int purgeDays;

    @PostConstruct
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public void initializeStoredProcedure() {
        ResourceDatabasePopulator resourceDatabasePopulator = new ResourceDatabasePopulator();
        // Statements are split only at this marker, not at the default semicolon, so a procedure
        // body full of semicolons reaches the database as one statement.
        resourceDatabasePopulator.setSeparator("^^^ END OF SCRIPT ^^^");
        resourceDatabasePopulator.addScript(new ClassPathResource("schema/purge-batch-tables.sql"));
        DataSourceInitializer dataSourceInitializer = new DataSourceInitializer();
        dataSourceInitializer.setDataSource(dataSource);
        dataSourceInitializer.setDatabasePopulator(resourceDatabasePopulator);
        // The initializer is built here rather than registered as a bean, so the script runs only
        // because of this call.
        dataSourceInitializer.afterPropertiesSet(); // Forcing afterPropertiesSet early
    }

    // Batch table purging will be disabled when Cron is - (hyphen)
    @Scheduled(cron = "${purge.batch.cron:-}")
    public String purgeBatchTables() {
        jdbcTemplate.setDataSource(dataSource);
        log.info("batch tables purging Started");
        // With the default retention this sends "CALL BATCH_TABLE_CLEANUP(60)".
        jdbcTemplate.execute("CALL BATCH_TABLE_CLEANUP(" + purgeDays + ")");
        return "batch tables purging Finished";
    }

}

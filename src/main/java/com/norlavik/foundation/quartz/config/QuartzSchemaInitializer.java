/*
 * Runs two SQL scripts from the classpath against the application DataSource once, as soon as this
 * configuration bean is constructed. It does so only when both spring.quartz.enabled and
 * spring.quartz.schema-initialize are true, and either one counts as false when it is absent.
 */
package com.norlavik.foundation.quartz.config;

import jakarta.annotation.PostConstruct;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.init.DataSourceInitializer;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

@Configuration
@ConditionalOnExpression("${spring.quartz.enabled:false} and ${spring.quartz.schema-initialize:false}")
@Order(Integer.MIN_VALUE)
public class QuartzSchemaInitializer {

	@Autowired
	private DataSource dataSource;

	@PostConstruct
	@Order(Integer.MIN_VALUE)
	public void quartzDataSourceInitializer() {
		ResourceDatabasePopulator resourceDatabasePopulator = new ResourceDatabasePopulator();
		// Scripts run in the order added, so the Quartz tables are created before the
		// scheduler_job_info script runs.
		resourceDatabasePopulator.addScript(new ClassPathResource("schema/quartz-mysql-schema.sql"));
		resourceDatabasePopulator.addScript(new ClassPathResource("schema/scheduler-job-schema.sql"));
		DataSourceInitializer dataSourceInitializer = new DataSourceInitializer();
		dataSourceInitializer.setDataSource(dataSource);
		dataSourceInitializer.setDatabasePopulator(resourceDatabasePopulator);
		// The initializer is a local object rather than a Spring bean, so the container never
		// calls this for it. Calling it here executes the scripts immediately.
		dataSourceInitializer.afterPropertiesSet();
	}

}

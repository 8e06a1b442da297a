-- Jobs kept by JobSchedulerService (entity SchedulerJobInfo); kept when it exists
CREATE TABLE IF NOT EXISTS scheduler_job_info (
job_id BIGINT NOT NULL AUTO_INCREMENT,
job_name VARCHAR(190) NOT NULL,
job_class VARCHAR(250) NOT NULL,
cron_expression VARCHAR(120) NULL,
description VARCHAR(250) NULL,
app_name VARCHAR(64) NOT NULL,
repeat_time BIGINT NULL,
cron_job BIT NULL,
is_enabled BIT NULL,
job_data TEXT NULL,
PRIMARY KEY (job_id),
CONSTRAINT jobName_jobClass_unq UNIQUE (job_name, job_class))
ENGINE=InnoDB;

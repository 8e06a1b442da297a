/*
 * Spring Data JPA repository over stored job rows with Long ids, registered only when
 * spring.quartz.enabled is "true"; each query is derived from its method name and matches the app
 * through an AppNames value.
 */
package com.norlavik.foundation.quartz.repo;

import com.norlavik.foundation.quartz.entity.SchedulerJobInfo;
import com.norlavik.foundation.quartz.entity.enums.AppNames;

import java.util.List;
import java.util.Optional;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
@ConditionalOnProperty(value = "spring.quartz.enabled", havingValue = "true")
public interface SchedulerJobRepository extends JpaRepository<SchedulerJobInfo, Long> {
    List<SchedulerJobInfo> findByAppName(AppNames group);

    /**
     * Matches rows having either the job name or the app, so results can span apps.
     */
    List<SchedulerJobInfo> findByJobNameOrAppName(String jobName, AppNames group);

    Optional<SchedulerJobInfo> findByJobNameAndAppName(String jobName, AppNames group);

    Optional<SchedulerJobInfo> findByAppNameAndJobNameAndJobClass(AppNames appName, String jobName, String jobClass);

}

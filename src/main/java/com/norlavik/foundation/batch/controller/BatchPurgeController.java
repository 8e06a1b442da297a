/*
 * Exposes a GET endpoint at purge/batch-tables that runs the batch table purge and returns the
 * service's result with status 200.
 */
package com.norlavik.foundation.batch.controller;

import com.norlavik.foundation.batch.service.BatchPurgeService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/*used to purge data related to batch tables */

@RestController
@RequestMapping("purge/batch-tables")
@ConditionalOnProperty(value = "purge.batch.enabled", havingValue = "true")
@Tag(name = "Batch Purge")
public class BatchPurgeController {

    @Autowired
    private BatchPurgeService batchPurgeService;

    /**
     * The endpoint exists only when purge.batch.enabled is "true"; otherwise the controller bean
     * is not created and the path is unmapped.
     */
    @GetMapping
    @Operation(summary = "Purge Batch tables", description = "Purge all batch tables")
    public ResponseEntity<?> purgeBatchTable() {
        // The body is whatever the service returns, wrapped unchanged; exceptions from the purge
        // are not caught here.
        return new ResponseEntity<>(batchPurgeService.purgeBatchTables(), HttpStatus.OK);
    }



}

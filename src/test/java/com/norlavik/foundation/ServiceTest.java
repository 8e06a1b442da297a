package com.norlavik.foundation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/* The running service on MariaDB, in a database of the tests' own */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:mariadb://localhost:3306/foundation_test?createDatabaseIfNotExist=true")
public abstract class ServiceTest {

    @Autowired
    protected TestRestTemplate rest;
}

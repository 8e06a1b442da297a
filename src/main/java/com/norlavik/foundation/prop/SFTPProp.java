/*
 * Binds each sftp.<name>.* group of settings into an SFTPCred stored under <name>.
 */
package com.norlavik.foundation.prop;

import java.util.HashMap;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * SFTP servers by name, bound from the sftp.* settings.
 */
@Component
@ConfigurationProperties(prefix = "sftp")
public class SFTPProp extends HashMap<String, SFTPProp.SFTPCred> {

    @Data
    public static class SFTPCred {
        private String host;
        /**
         * Falls back to 22, the standard SSH port, when a server sets no port.
         */
        private int port = 22;
        private String username;
        private String password;
    }
}

/*
 * Boots the Spring Boot application and imports the FastDFS client configuration, so its client
 * beans exist for the upload code.
 */
package com.zw;

import com.github.tobato.fastdfs.FdfsClientConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;

@SpringBootApplication
@Import(FdfsClientConfig.class)
public class AttachmentServerApplication {

    public static void main(String[] args) {
        SpringApplication.run(AttachmentServerApplication.class, args);
    }
}

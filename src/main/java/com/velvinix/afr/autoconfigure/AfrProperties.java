package com.velvinix.afr.autoconfigure;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 配置属性类 (afr.*)
 */
@Data
@ConfigurationProperties(prefix = "afr")
public class AfrProperties {
    /**
     * Milvus 地址, 如 http://localhost:19530
     */
    private String url;

    /**
     * Milvus 用户名
     */
    private String username;

    /**
     * Milvus 密码
     */
    private String password;

    /**
     * Milvus 库名
     */
    private String dbName;
}

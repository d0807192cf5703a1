/*
 * Registers the library's two beans: a DAO built from the afr.* settings bound into AfrProperties,
 * and the API built on that DAO, which Spring passes in by type.
 */
package com.velvinix.afr.autoconfigure;

import com.velvinix.afr.core.AfrApi;
import com.velvinix.afr.core.AfrApiImpl;
import com.velvinix.afr.core.dao.AfrDao;
import com.velvinix.afr.core.dao.AfrDaoImpl;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * 自动配置类: the DAO bean is built by Spring, so its afterPropertiesSet creates the database.
 */
@AutoConfiguration
@EnableConfigurationProperties(AfrProperties.class)
public class AfrAutoConfiguration {

    @Bean
    public AfrDao afrDao(AfrProperties properties) {
        return new AfrDaoImpl(properties);
    }

    @Bean
    public AfrApi afrApi(AfrDao afrDao) {
        return new AfrApiImpl(afrDao);
    }

}

/*
 * Starts the services' Spring part within the portal, as PexipApplication does for the Pexip part:
 * the recordings REST API and, under the mcp-server profile, the meeting recordings MCP tool, with
 * the kernel and web packages, loading settings from two classpath property files.
 */
package org.welvelix.webconferencing;

import io.meeds.spring.kernel.PortalApplicationContextInitializer;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.hibernate.autoconfigure.HibernateJpaAutoConfiguration;
import org.springframework.boot.jdbc.autoconfigure.DataSourceAutoConfiguration;
import org.springframework.boot.jdbc.autoconfigure.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.liquibase.autoconfigure.LiquibaseAutoConfiguration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;

/**
 * The storage is the kernel's: Spring Boot builds no DataSource, transaction manager, JPA setup or
 * Liquibase migrations for this module.
 */
@SpringBootApplication(scanBasePackages = {
    WebConferencingApplication.MODULE_NAME + ".rest",
    WebConferencingApplication.MODULE_NAME + ".mcp",
    "io.meeds.spring.kernel",
    "io.meeds.spring.web",
}, exclude = {
    LiquibaseAutoConfiguration.class,
    DataSourceAutoConfiguration.class,
    DataSourceTransactionManagerAutoConfiguration.class,
    HibernateJpaAutoConfiguration.class,
})
@PropertySources({
    @PropertySource("classpath:application.properties"),
    @PropertySource("classpath:application-common.properties"),
})
public class WebConferencingApplication extends PortalApplicationContextInitializer {

  /** The package of the services. */
  public static final String MODULE_NAME = "org.welvelix.webconferencing";

}

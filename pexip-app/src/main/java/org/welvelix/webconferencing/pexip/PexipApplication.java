/*
 * Starts the Pexip module as a Spring application within the portal, scanning its own package plus
 * the kernel and web packages, and loading settings from three classpath property files.
 */
package org.welvelix.webconferencing.pexip;

import io.meeds.spring.kernel.PortalApplicationContextInitializer;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.hibernate.autoconfigure.HibernateJpaAutoConfiguration;
import org.springframework.boot.jdbc.autoconfigure.DataSourceAutoConfiguration;
import org.springframework.boot.jdbc.autoconfigure.DataSourceTransactionManagerAutoConfiguration;
import org.springframework.boot.liquibase.autoconfigure.LiquibaseAutoConfiguration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;

/**
 * Excluding these stops Spring Boot from building its own DataSource, transaction manager, JPA
 * setup or Liquibase migrations for this module.
 */
@SpringBootApplication(scanBasePackages = {
    PexipApplication.MODULE_NAME,
    "io.meeds.spring.kernel",
    "io.meeds.spring.web",
}, exclude = {
    LiquibaseAutoConfiguration.class,
    DataSourceAutoConfiguration.class,
    DataSourceTransactionManagerAutoConfiguration.class,
    HibernateJpaAutoConfiguration.class,
})
@PropertySources({
    // For a key defined in several files, Spring lets a later file override an earlier one, so
    // pexip.properties wins.
    @PropertySource("classpath:application.properties"),
    @PropertySource("classpath:application-common.properties"),
    @PropertySource("classpath:pexip.properties"),
})
public class PexipApplication extends PortalApplicationContextInitializer {

  // Matches the package name, so scanning covers this package and its subpackages.
  public static final String MODULE_NAME = "org.welvelix.webconferencing.pexip";

}

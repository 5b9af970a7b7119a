/*
 * Stand-in for the platform's JPA entity manager service. When created it applies the Liquibase
 * changelogs it is given to an HSQLDB database, then builds a Hibernate entity manager factory
 * over that database for the entity classes it is given, validating them against the schema.
 * Each thread gets its own entity manager.
 */
package org.welvelix.commons.persistence.impl;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.sql.Connection;
import java.sql.DriverManager;

import org.hibernate.cfg.Configuration;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;

import liquibase.Liquibase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

/**
 * Gives the entity manager of the current thread. Configured by a properties-param named
 * {@code persistence}:
 * <ul>
 * <li>{@code url}: the JDBC URL of the database, e.g. {@code jdbc:hsqldb:mem:webconferencing}
 * (user {@code sa}, empty password);</li>
 * <li>{@code changelogs}: the comma-separated class path locations of the Liquibase changelogs to
 * apply, in order;</li>
 * <li>{@code entities}: the comma-separated names of the entity classes.</li>
 * </ul>
 */
public class EntityManagerService {

  private static final String             USER     = "sa";

  private final EntityManagerFactory      factory;

  private final ThreadLocal<EntityManager> managers = new ThreadLocal<>();

  /**
   * Applies the changelogs and builds the entity manager factory.
   *
   * @param params the init parameters, with the {@code persistence} properties-param
   * @throws Exception when the schema can't be made or the entities don't match it
   */
  public EntityManagerService(InitParams params) throws Exception {
    PropertiesParam config = params.getPropertiesParam("persistence");
    String url = config.getProperty("url");
    try (Connection connection = DriverManager.getConnection(url, USER, "")) {
      for (String changelog : config.getProperty("changelogs").split(",")) {
        new Liquibase(changelog.trim(), new ClassLoaderResourceAccessor(), new JdbcConnection(connection)).update();
      }
    }
    Configuration configuration = new Configuration().setProperty("hibernate.connection.url", url)
                                                     .setProperty("hibernate.connection.username", USER)
                                                     .setProperty("hibernate.connection.password", "")
                                                     .setProperty("hibernate.hbm2ddl.auto", "validate");
    for (String entity : config.getProperty("entities").split(",")) {
      configuration.addAnnotatedClass(Class.forName(entity.trim()));
    }
    this.factory = configuration.buildSessionFactory();
  }

  /**
   * Gives the entity manager of the current thread. Outside a transaction it is cleared first, so
   * each unit of work reads what other threads committed.
   *
   * @return the entity manager of the current thread
   */
  public EntityManager getEntityManager() {
    EntityManager manager = managers.get();
    if (manager == null || !manager.isOpen()) {
      manager = factory.createEntityManager();
      managers.set(manager);
    } else if (!manager.getTransaction().isActive()) {
      manager.clear();
    }
    return manager;
  }
}

/*
 * Each test first builds the schema from the changelog over one open JDBC connection. It then
 * either round-trips a call through a Hibernate factory that validates the mapped entities against
 * that schema, or rolls back one changeset and reads column metadata. tearDown shuts the database
 * down, so the next test runs the changelog on an empty database under the same URL.
 */
package org.welvelix.webconferencing.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Date;

import liquibase.Liquibase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.resource.ClassLoaderResourceAccessor;

import org.welvelix.webconferencing.domain.CallEntity;
import org.welvelix.webconferencing.domain.ParticipantEntity;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests that the schema created by the changelog lets a call keep the user who started it, and that the
 * last change can be rolled back. Liquibase creates the schema in an in-memory HSQLDB database, then
 * Hibernate saves and reads a call through the mapped entities; after rolling back the last change, the
 * database metadata no longer shows the caller column.
 */
class WebConferencingChangelogTest {

  private static final String URL = "jdbc:hsqldb:mem:wbc-changelog";
  private static final String CHANGELOG = "db/changelog/webconferencing.db.changelog-1.0.0.xml";

  private Connection connection;
  private Liquibase liquibase;
  private EntityManagerFactory entityManagerFactory;

  @BeforeEach
  void setUp() throws Exception {
    // the in-memory database is kept alive by this connection between Liquibase and Hibernate
    connection = DriverManager.getConnection(URL, "sa", "");
    liquibase = new Liquibase(CHANGELOG, new ClassLoaderResourceAccessor(), new JdbcConnection(connection));
    // update applies every changeset not yet recorded; because tearDown shuts the database down,
    // that is the whole changelog each time.
    liquibase.update();

    // validate checks the entities against the schema created with Liquibase
    entityManagerFactory = new Configuration()
                                              .addAnnotatedClass(ParticipantEntity.class)
                                              .addAnnotatedClass(CallEntity.class)
                                              .setProperty("hibernate.connection.url", URL)
                                              .setProperty("hibernate.connection.username", "sa")
                                              .setProperty("hibernate.connection.password", "")
                                              .setProperty("hibernate.hbm2ddl.auto", "validate")
                                              .buildSessionFactory();
  }

  @AfterEach
  void tearDown() throws Exception {
    // The factory is null when setUp failed before building it, for example when validation
    // rejects the schema.
    if (entityManagerFactory != null) {
      entityManagerFactory.close();
    }
    // SHUTDOWN ends the in-memory database, dropping its tables along with the Liquibase change
    // log, so the next setUp starts from nothing.
    connection.createStatement().execute("SHUTDOWN");
    connection.close();
  }

  @Test
  void theCallKeepsTheUserWhoStartedIt() {
    EntityManager entityManager = entityManagerFactory.createEntityManager();
    try {
      CallEntity call = new CallEntity();
      call.setId("g_space-1");
      call.setProviderType("pexip");
      call.setOwnerType("space");
      call.setOwnerId("space-1");
      call.setState("started");
      call.setLastDate(new Date());
      // The caller id is the value whose column the changelog adds.
      call.setCallerId("root");

      entityManager.getTransaction().begin();
      entityManager.persist(call);
      entityManager.getTransaction().commit();
      // Clearing forces find to read the row back, so the assertion checks the stored column and
      // not the entity just persisted.
      entityManager.clear();

      assertEquals("root", entityManager.find(CallEntity.class, "g_space-1").getCallerId());
    } finally {
      entityManager.close();
    }
  }

  @Test
  void theCallerColumnIsRolledBack() throws Exception {
    // the caller column exists after the update
    assertTrue(hasCallerColumn());

    // roll back the last change
    liquibase.rollback(1, (String) null);
    // rollback with a count of 1 undoes only the most recent changeset, which must be the one
    // adding CALLER_ID for this to pass; the cast selects the overload taking a contexts string,
    // and null sets no context filter.
    assertFalse(hasCallerColumn());
  }

  private boolean hasCallerColumn() throws Exception {
    // The names are upper case because HSQLDB stores unquoted identifiers that way and this lookup
    // matches them exactly; a null catalog and schema search every schema.
    try (ResultSet columns = connection.getMetaData().getColumns(null, null, "WBC_CALLS", "CALLER_ID")) {
      return columns.next();
    }
  }
}

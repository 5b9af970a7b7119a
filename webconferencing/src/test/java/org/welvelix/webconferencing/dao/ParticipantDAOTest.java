/*
 * Exercises the ParticipantDAO bulk updates that move a participant between invited, missed,
 * declined and declined_notified, and the query for declines not yet notified. setUp persists two
 * started calls with the same start time and four participants. Each test can then show that an
 * update changes one row of one call, and only when the participant state, the call state and the
 * start bound all match. Every helper runs one update in its own transaction and then clears the
 * entity manager, so stateOf reads the row back from the database instead of a cached entity.
 */
package org.welvelix.webconferencing.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;

import java.util.Date;
import java.util.List;

import org.welvelix.webconferencing.domain.CallEntity;
import org.welvelix.webconferencing.domain.ParticipantEntity;
import org.welvelix.webconferencing.domain.ParticipantId;
import org.hibernate.cfg.Configuration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Tests {@link ParticipantDAO} marking participants of a call as missed, declined and declined notified,
 * with Hibernate on an in-memory HSQLDB database.
 */
class ParticipantDAOTest {

  private static final String CALL_ID = "p_call-1";
  private static final String OTHER_CALL_ID = "g_space-1";
  private static final String JOHN = "john";
  private static final String MARY = "mary";
  private static final String PAUL = "paul";
  /**
   * Stored as the call's last date; the start bound tests compare latestStart against it to the
   * millisecond.
   */
  private static final Date STARTED_AT = new Date(1700000000000L);
  // one second after the call start
  private static final Date LATEST_START = new Date(STARTED_AT.getTime() + 1000);

  private EntityManagerFactory entityManagerFactory;
  private EntityManager entityManager;

  @BeforeEach
  void setUp() {
    // create-drop creates the tables from the two entities when the factory is built and drops
    // them when tearDown closes it. Every test therefore starts from the fixture below, although
    // all tests use one in-memory database name.
    entityManagerFactory = new Configuration()
                                              .addAnnotatedClass(ParticipantEntity.class)
                                              .addAnnotatedClass(CallEntity.class)
                                              .setProperty("hibernate.connection.url", "jdbc:hsqldb:mem:wbc-participants")
                                              .setProperty("hibernate.connection.username", "sa")
                                              .setProperty("hibernate.connection.password", "")
                                              .setProperty("hibernate.hbm2ddl.auto", "create-drop")
                                              .buildSessionFactory();
    entityManager = entityManagerFactory.createEntityManager();

    entityManager.getTransaction().begin();
    // the call in which the missing is checked, still started
    entityManager.persist(call(CALL_ID, "started", STARTED_AT));
    // another call, with a participant in the same name
    entityManager.persist(call(OTHER_CALL_ID, "started", STARTED_AT));
    // still invited: can be marked missed
    entityManager.persist(participant(CALL_ID, JOHN, "invited"));
    // answered: never marked missed
    entityManager.persist(participant(CALL_ID, MARY, "joined"));
    // the other one, still invited: left unmarked
    entityManager.persist(participant(CALL_ID, PAUL, "invited"));
    // a participant of another call with the same user name
    entityManager.persist(participant(OTHER_CALL_ID, JOHN, "invited"));
    entityManager.getTransaction().commit();
    // Clearing detaches the fixture entities, so later finds go to the database and see what the
    // DAO's updates wrote.
    entityManager.clear();
  }

  @AfterEach
  void tearDown() {
    entityManager.close();
    entityManagerFactory.close();
  }

  @Test
  void marksTheStillInvitedParticipantOfTheCallOnly() {
    // The 1 is the count of changed rows: JOHN is invited in a started call whose last date
    // STARTED_AT is before LATEST_START, while MARY, PAUL and JOHN of OTHER_CALL_ID must stay as
    // persisted.
    assertEquals(1, markMissed(CALL_ID, JOHN, LATEST_START));

    assertEquals("missed", stateOf(CALL_ID, JOHN));
    assertEquals("joined", stateOf(CALL_ID, MARY));
    assertEquals("invited", stateOf(CALL_ID, PAUL));
    assertEquals("invited", stateOf(OTHER_CALL_ID, JOHN));
  }

  @Test
  void marksAParticipantOnceOnly() {
    // The update only matches invited rows, so once JOHN is missed a second call matches nothing
    // and returns 0.
    assertEquals(1, markMissed(CALL_ID, JOHN, LATEST_START));
    // already missed, so not marked again
    assertEquals(0, markMissed(CALL_ID, JOHN, LATEST_START));

    assertEquals("missed", stateOf(CALL_ID, JOHN));
  }

  @Test
  void leavesAParticipantNoLongerInvitedUnchanged() {
    // MARY is joined, so the invited condition rejects her row even though the call itself
    // qualifies.
    assertEquals(0, markMissed(CALL_ID, MARY, LATEST_START));

    assertEquals("joined", stateOf(CALL_ID, MARY));
  }

  /**
   * The bound is inclusive: with latestStart equal to the last date, STARTED_AT <= STARTED_AT
   * holds and JOHN is marked.
   */
  @Test
  void marksAParticipantOfACallStartedUpToTheLatestStart() {
    // started no later than the latest start
    assertEquals(1, markMissed(CALL_ID, JOHN, STARTED_AT));
  }

  /**
   * A latestStart one millisecond before the last date makes the call look started again after it,
   * so the update matches no row.
   */
  @Test
  void marksNobodyOfACallStartedAgainLater() {
    // the call has started later than the latest start, so nobody is marked
    assertEquals(0, markMissed(CALL_ID, JOHN, new Date(STARTED_AT.getTime() - 1)));

    assertEquals("invited", stateOf(CALL_ID, JOHN));
  }

  @Test
  void marksNobodyOfACallNoLongerStarted() {
    // The call is stopped through a managed entity and cleared, leaving JOHN invited in a call
    // that is no longer started.
    entityManager.getTransaction().begin();
    entityManager.find(CallEntity.class, CALL_ID).setState("stopped");
    entityManager.getTransaction().commit();
    entityManager.clear();

    // the call isn't started, so the invitations don't mean a missed call yet
    assertEquals(0, markMissed(CALL_ID, JOHN, LATEST_START));

    assertEquals("invited", stateOf(CALL_ID, JOHN));
  }

  @Test
  void marksTheStillInvitedParticipantOfAStoppedCall() {
    // markMissedAtStop matches only calls that are no longer started, as
    // marksNobodyOfAStoppedCallStartedAgainWithinTheSameSecond shows, so each of its tests stops
    // CALL_ID first.
    stop(CALL_ID);

    assertEquals(1, markMissedAtStop(CALL_ID, JOHN, LATEST_START));

    assertEquals("missed", stateOf(CALL_ID, JOHN));
    assertEquals("joined", stateOf(CALL_ID, MARY));
    assertEquals("invited", stateOf(CALL_ID, PAUL));
    assertEquals("invited", stateOf(OTHER_CALL_ID, JOHN));
  }

  @Test
  void marksAParticipantOfAStoppedCallOnceOnly() {
    stop(CALL_ID);

    assertEquals(1, markMissedAtStop(CALL_ID, JOHN, LATEST_START));
    // already missed, so not marked again
    assertEquals(0, markMissedAtStop(CALL_ID, JOHN, LATEST_START));

    assertEquals("missed", stateOf(CALL_ID, JOHN));
  }

  @Test
  void leavesAParticipantOfAStoppedCallNoLongerInvitedUnchanged() {
    stop(CALL_ID);

    assertEquals(0, markMissedAtStop(CALL_ID, MARY, LATEST_START));

    assertEquals("joined", stateOf(CALL_ID, MARY));
  }

  @Test
  void marksNobodyOfAStoppedCallStartedAgainLater() {
    stop(CALL_ID);

    // Even after the stop, a last date one millisecond later than latestStart leaves the row
    // unchanged.
    assertEquals(0, markMissedAtStop(CALL_ID, JOHN, new Date(STARTED_AT.getTime() - 1)));

    assertEquals("invited", stateOf(CALL_ID, JOHN));
  }

  /**
   * CALL_ID isn't stopped here: its last date is within LATEST_START, yet the started state alone
   * makes the stop variant match nothing.
   */
  @Test
  void marksNobodyOfAStoppedCallStartedAgainWithinTheSameSecond() {
    // the call is still started, so nobody is marked missed at stop
    assertEquals(0, markMissedAtStop(CALL_ID, JOHN, LATEST_START));

    assertEquals("invited", stateOf(CALL_ID, JOHN));
  }

  @Test
  void marksTheStillInvitedParticipantOfAStartedCallAsDeclined() {
    // A client id is set first so the test can check that declining clears it.
    setClientId(CALL_ID, JOHN, "client-1");

    // Declining needs an invited participant in a started call and takes no start bound.
    assertEquals(1, markDeclined(CALL_ID, JOHN));

    assertEquals("declined", stateOf(CALL_ID, JOHN));
    // the decline clears the client id
    assertNull(entityManager.find(ParticipantEntity.class, new ParticipantId(JOHN, CALL_ID)).getClientId());
    assertEquals("invited", stateOf(CALL_ID, PAUL));
    assertEquals("invited", stateOf(OTHER_CALL_ID, JOHN));
  }

  @Test
  void leavesAParticipantNoLongerInvitedUndeclined() {
    // PAUL is moved to missed first, so both a joined and a missed participant are shown to keep
    // their state.
    setState(CALL_ID, PAUL, "missed");

    // already joined, so not declined
    assertEquals(0, markDeclined(CALL_ID, MARY));
    // already missed, so not overwritten
    assertEquals(0, markDeclined(CALL_ID, PAUL));

    assertEquals("joined", stateOf(CALL_ID, MARY));
    assertEquals("missed", stateOf(CALL_ID, PAUL));
  }

  @Test
  void marksNoDeclineOfACallNoLongerStarted() {
    // Declining needs a started call, unlike marking a decline as notified, which
    // marksTheDeclineOfAStoppedCallAsNotified accepts on a stopped call.
    stop(CALL_ID);

    assertEquals(0, markDeclined(CALL_ID, JOHN));

    assertEquals("invited", stateOf(CALL_ID, JOHN));
  }

  @Test
  void findsTheDeclinedUserParticipantsOfTheCallOnly() {
    // Rows in three states are set up, so the query must filter both by call id and by the exact
    // declined state.
    setState(CALL_ID, JOHN, "declined");
    setState(CALL_ID, PAUL, "declined_notified");
    setState(OTHER_CALL_ID, JOHN, "declined");

    // MARY has joined, PAUL's decline is already notified
    assertEquals(List.of(JOHN), ParticipantDAO.findDeclinedParticipantIds(entityManager, CALL_ID));
  }

  @Test
  void findsADeclineSavedAfterTheParticipantWasLoaded() {
    // the participant is loaded and kept in the persistence context
    assertEquals("invited", stateOf(CALL_ID, JOHN));

    // the decline is saved in a bulk update, which doesn't reflect in the loaded entity
    entityManager.getTransaction().begin();
    // Called directly instead of through markDeclined, so the entity manager isn't cleared and the
    // JOHN entity loaded above stays cached.
    ParticipantDAO.markParticipantDeclined(entityManager, CALL_ID, JOHN);
    entityManager.getTransaction().commit();

    // the loaded entity is still stale
    assertEquals("invited", stateOf(CALL_ID, JOHN));
    // the query still finds the declined user
    assertEquals(List.of(JOHN), ParticipantDAO.findDeclinedParticipantIds(entityManager, CALL_ID));
  }

  @Test
  void marksTheDeclinedParticipantOfTheCallOnlyAsNotified() {
    setState(CALL_ID, JOHN, "declined");
    // JOHN of OTHER_CALL_ID is declined too, so the update must be limited to CALL_ID for that row
    // to stay declined.
    setState(OTHER_CALL_ID, JOHN, "declined");

    assertEquals(1, markDeclinedNotified(CALL_ID, JOHN, LATEST_START));

    assertEquals("declined_notified", stateOf(CALL_ID, JOHN));
    assertEquals("joined", stateOf(CALL_ID, MARY));
    assertEquals("invited", stateOf(CALL_ID, PAUL));
    assertEquals("declined", stateOf(OTHER_CALL_ID, JOHN));
  }

  @Test
  void marksADeclineAsNotifiedOnceOnly() {
    setState(CALL_ID, JOHN, "declined");

    assertEquals(1, markDeclinedNotified(CALL_ID, JOHN, LATEST_START));
    // already notified, so not marked again
    assertEquals(0, markDeclinedNotified(CALL_ID, JOHN, LATEST_START));

    assertEquals("declined_notified", stateOf(CALL_ID, JOHN));
  }

  @Test
  void leavesAParticipantWhoDidNotDeclineUnchanged() {
    // PAUL is still invited and MARY joined, and only a declined row can move to
    // declined_notified.
    assertEquals(0, markDeclinedNotified(CALL_ID, PAUL, LATEST_START));
    assertEquals(0, markDeclinedNotified(CALL_ID, MARY, LATEST_START));

    assertEquals("invited", stateOf(CALL_ID, PAUL));
    assertEquals("joined", stateOf(CALL_ID, MARY));
  }

  @Test
  void marksADeclineOfACallStartedUpToTheLatestStart() {
    setState(CALL_ID, JOHN, "declined");

    // The same inclusive bound as for missed applies: a latestStart equal to the last date lets
    // the row be updated.
    assertEquals(1, markDeclinedNotified(CALL_ID, JOHN, STARTED_AT));
  }

  @Test
  void marksNoDeclineOfACallStartedAgainLater() {
    // the decline predates the later call start
    setState(CALL_ID, JOHN, "declined");

    // With the bound one millisecond before the last date, the decline stays pending.
    assertEquals(0, markDeclinedNotified(CALL_ID, JOHN, new Date(STARTED_AT.getTime() - 1)));

    assertEquals("declined", stateOf(CALL_ID, JOHN));
  }

  @Test
  void marksTheDeclineOfAStoppedCallAsNotified() {
    setState(CALL_ID, JOHN, "declined");
    stop(CALL_ID);

    // Unlike declining and markMissed, this update doesn't need a started call, so the decline in
    // the stopped call is still marked.
    assertEquals(1, markDeclinedNotified(CALL_ID, JOHN, LATEST_START));

    assertEquals("declined_notified", stateOf(CALL_ID, JOHN));
  }

  /**
   * Changes a row through a managed entity: commit flushes the dirty state, and clear drops the
   * entity so the next find reloads it.
   */
  private void setState(String callId, String participantId, String state) {
    entityManager.getTransaction().begin();
    // ParticipantId takes the participant id before the call id, the reverse of this helper's
    // parameter order.
    entityManager.find(ParticipantEntity.class, new ParticipantId(participantId, callId)).setState(state);
    entityManager.getTransaction().commit();
    entityManager.clear();
  }

  private void setClientId(String callId, String participantId, String clientId) {
    entityManager.getTransaction().begin();
    entityManager.find(ParticipantEntity.class, new ParticipantId(participantId, callId)).setClientId(clientId);
    entityManager.getTransaction().commit();
    entityManager.clear();
  }

  /**
   * All mark helpers share this shape: the DAO update runs inside an active transaction and
   * returns the count of changed rows. The clear after commit keeps stateOf from returning an
   * entity that the bulk update bypassed.
   */
  private int markDeclined(String callId, String participantId) {
    entityManager.getTransaction().begin();
    int updated = ParticipantDAO.markParticipantDeclined(entityManager, callId, participantId);
    entityManager.getTransaction().commit();
    entityManager.clear();
    return updated;
  }

  private int markDeclinedNotified(String callId, String participantId, Date latestStart) {
    entityManager.getTransaction().begin();
    int updated = ParticipantDAO.markParticipantDeclinedNotified(entityManager, callId, participantId, latestStart);
    entityManager.getTransaction().commit();
    entityManager.clear();
    return updated;
  }

  private void stop(String callId) {
    entityManager.getTransaction().begin();
    entityManager.find(CallEntity.class, callId).setState("stopped");
    entityManager.getTransaction().commit();
    entityManager.clear();
  }

  private int markMissedAtStop(String callId, String participantId, Date latestStart) {
    entityManager.getTransaction().begin();
    int updated = ParticipantDAO.markParticipantMissedAtStop(entityManager, callId, participantId, latestStart);
    entityManager.getTransaction().commit();
    entityManager.clear();
    return updated;
  }

  private int markMissed(String callId, String participantId, Date latestStart) {
    entityManager.getTransaction().begin();
    int updated = ParticipantDAO.markParticipantMissed(entityManager, callId, participantId, latestStart);
    entityManager.getTransaction().commit();
    entityManager.clear();
    return updated;
  }

  private String stateOf(String callId, String participantId) {
    // find returns an entity already in the persistence context without querying, which is why the
    // helpers clear and why findsADeclineSavedAfterTheParticipantWasLoaded sees a stale state.
    return entityManager.find(ParticipantEntity.class, new ParticipantId(participantId, callId)).getState();
  }

  /**
   * The last date set here is the value the DAO compares with latestStart.
   */
  private CallEntity call(String id, String state, Date lastStart) {
    CallEntity call = new CallEntity();
    call.setId(id);
    call.setProviderType("pexip");
    call.setOwnerType("space");
    call.setOwnerId(id);
    call.setState(state);
    call.setLastDate(lastStart);
    return call;
  }

  /**
   * All participants are of type user; their state is the value each DAO update checks before
   * changing it.
   */
  private ParticipantEntity participant(String callId, String id, String state) {
    ParticipantEntity participant = new ParticipantEntity();
    participant.setCallId(callId);
    participant.setId(id);
    participant.setType("user");
    participant.setState(state);
    return participant;
  }
}

/*
 * The storage of the participants of calls. Besides finding, creating, updating and deleting
 * participant rows, it moves one participant from invited to missed or declined, and from
 * declined to declined_notified, each in one update statement that also checks the call row
 * (its state, and that it was not started again after the given bound), so a move applies once
 * only and never to a later run of the call. The static forms take the caller's entity manager and
 * run in the caller's transaction; the instance forms run in a transaction of their own unless
 * one is active.
 */
package org.welvelix.webconferencing.dao;

import jakarta.persistence.EntityManager;
import jakarta.persistence.Query;

import java.util.Date;
import java.util.List;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.webconferencing.domain.ParticipantEntity;
import org.welvelix.webconferencing.domain.ParticipantId;

/**
 * The DAO of call participants.
 */
public class ParticipantDAO extends GenericDAOJPAImpl<ParticipantEntity, ParticipantId> {

  /**
   * @param callId the call id
   * @return the participants of the call
   */
  public List<ParticipantEntity> findCallParts(String callId) {
    return getEntityManager().createNamedQuery("WebConfCall.findCallParts", ParticipantEntity.class)
                             .setParameter("callId", callId)
                             .getResultList();
  }

  /**
   * @param callId the call id
   * @return the count of participants deleted
   */
  public int deleteCallParts(String callId) {
    return inTransaction(manager -> manager.createNamedQuery("WebConfCall.deleteCallParts")
                                           .setParameter("callId", callId)
                                           .executeUpdate());
  }

  /**
   * Marks an invited participant of a started call as missed.
   *
   * @param callId the call id
   * @param participantId the participant id
   * @param latestStart the latest start of the call the mark applies to
   * @return 1 when marked, else 0
   */
  public int markParticipantMissed(String callId, String participantId, Date latestStart) {
    return inTransaction(manager -> markParticipantMissed(manager, callId, participantId, latestStart));
  }

  /**
   * Marks an invited participant of a call no longer started as missed.
   *
   * @param callId the call id
   * @param participantId the participant id
   * @param latestStart the latest start of the call the mark applies to
   * @return 1 when marked, else 0
   */
  public int markParticipantMissedAtStop(String callId, String participantId, Date latestStart) {
    return inTransaction(manager -> markParticipantMissedAtStop(manager, callId, participantId, latestStart));
  }

  /**
   * Marks an invited participant of a started call as declined, forgetting its clients.
   *
   * @param callId the call id
   * @param participantId the participant id
   * @return 1 when marked, else 0
   */
  public int markParticipantDeclined(String callId, String participantId) {
    return inTransaction(manager -> markParticipantDeclined(manager, callId, participantId));
  }

  /**
   * Marks the decline of a participant as notified to the caller.
   *
   * @param callId the call id
   * @param participantId the participant id
   * @param latestStart the latest start of the call the mark applies to
   * @return 1 when marked, else 0
   */
  public int markParticipantDeclinedNotified(String callId, String participantId, Date latestStart) {
    return inTransaction(manager -> markParticipantDeclinedNotified(manager, callId, participantId, latestStart));
  }

  /**
   * @param callId the call id
   * @return the ids of the users who declined the call and whose decline is not notified yet
   */
  public List<String> findDeclinedParticipantIds(String callId) {
    return findDeclinedParticipantIds(getEntityManager(), callId);
  }

  static int markParticipantMissed(EntityManager manager, String callId, String participantId, Date latestStart) {
    return mark(manager, "WebConfParticipant.markMissed", callId, participantId).setParameter("latestStart", latestStart)
                                                                                .executeUpdate();
  }

  static int markParticipantMissedAtStop(EntityManager manager, String callId, String participantId, Date latestStart) {
    return mark(manager, "WebConfParticipant.markMissedAtStop", callId, participantId).setParameter("latestStart", latestStart)
                                                                                      .executeUpdate();
  }

  static int markParticipantDeclined(EntityManager manager, String callId, String participantId) {
    return mark(manager, "WebConfParticipant.markDeclined", callId, participantId).executeUpdate();
  }

  static int markParticipantDeclinedNotified(EntityManager manager, String callId, String participantId, Date latestStart) {
    return mark(manager, "WebConfParticipant.markDeclinedNotified", callId, participantId).setParameter("latestStart", latestStart)
                                                                                          .executeUpdate();
  }

  static List<String> findDeclinedParticipantIds(EntityManager manager, String callId) {
    return manager.createNamedQuery("WebConfParticipant.findDeclinedIds", String.class).setParameter("callId", callId).getResultList();
  }

  private static Query mark(EntityManager manager, String query, String callId, String participantId) {
    return manager.createNamedQuery(query).setParameter("callId", callId).setParameter("participantId", participantId);
  }
}

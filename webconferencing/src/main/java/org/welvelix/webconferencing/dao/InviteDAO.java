/*
 * The storage of the invites to calls.
 */
package org.welvelix.webconferencing.dao;

import java.util.List;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.webconferencing.domain.InviteEntity;
import org.welvelix.webconferencing.domain.InviteId;

/**
 * The DAO of call invites.
 */
public class InviteDAO extends GenericDAOJPAImpl<InviteEntity, InviteId> {

  /**
   * @param callId the call id
   * @return the invites to the call
   */
  public List<InviteEntity> findCallInvites(String callId) {
    return getEntityManager().createNamedQuery("WebConfInvite.findCallInvites", InviteEntity.class)
                             .setParameter("callId", callId)
                             .getResultList();
  }

  /**
   * @param callId the call id
   * @return the count of invites deleted
   */
  public int deleteCallInvites(String callId) {
    return inTransaction(manager -> manager.createNamedQuery("WebConfInvite.deleteCallInvites")
                                           .setParameter("callId", callId)
                                           .executeUpdate());
  }
}

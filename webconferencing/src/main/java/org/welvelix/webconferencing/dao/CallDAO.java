/*
 * The storage of calls: finds, creates, updates and deletes call rows, and finds the call of a
 * group owner.
 */
package org.welvelix.webconferencing.dao;

import java.util.List;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.webconferencing.domain.CallEntity;

/**
 * The DAO of calls.
 */
public class CallDAO extends GenericDAOJPAImpl<CallEntity, String> {

  /**
   * @param ownerId the id of a group owner, such as a space pretty name
   * @return the group call of that owner, or null
   */
  public CallEntity findGroupCallByOwnerId(String ownerId) {
    List<CallEntity> calls = getEntityManager().createNamedQuery("WebConfCall.findGroupCallByOwnerId", CallEntity.class)
                                               .setParameter("ownerId", ownerId)
                                               .getResultList();
    return calls.isEmpty() ? null : calls.get(0);
  }
}

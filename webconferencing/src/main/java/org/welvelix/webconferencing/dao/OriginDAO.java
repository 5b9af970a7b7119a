/*
 * The storage of the origins of the participants of calls.
 */
package org.welvelix.webconferencing.dao;

import java.util.List;

import org.welvelix.commons.persistence.impl.GenericDAOJPAImpl;
import org.welvelix.webconferencing.domain.OriginEntity;
import org.welvelix.webconferencing.domain.OriginId;

/**
 * The DAO of call origins.
 */
public class OriginDAO extends GenericDAOJPAImpl<OriginEntity, OriginId> {

  /**
   * @param callId the call id
   * @param type the origin type, user or space
   * @return the origins of that type of the call
   */
  public List<OriginEntity> findCallOrigins(String callId, String type) {
    return getEntityManager().createNamedQuery("WebConfOrigin.findCallOrigins", OriginEntity.class)
                             .setParameter("callId", callId)
                             .setParameter("type", type)
                             .getResultList();
  }

  /**
   * @param callId the call id
   * @return the count of origins deleted
   */
  public int deleteCallOrigins(String callId) {
    return inTransaction(manager -> manager.createNamedQuery("WebConfOrigin.deleteCallOrigins")
                                           .setParameter("callId", callId)
                                           .executeUpdate());
  }
}

/*
 * Stand-in for the platform's generic JPA DAO: finds, creates, updates and deletes entities of one
 * type with the entity manager of the current container's EntityManagerService. Changes run in a
 * transaction of their own unless the caller already has one, as the platform's transactional
 * DAOs do.
 */
package org.welvelix.commons.persistence.impl;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityTransaction;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.util.function.Function;

import org.welvelix.container.ExoContainerContext;

/**
 * The base of the DAOs of one entity type.
 *
 * @param <E> the entity type
 * @param <ID> the entity id type
 */
public class GenericDAOJPAImpl<E, ID extends Serializable> {

  private final Class<E> entityClass;

  /**
   * Takes the entity type from the type arguments of the subclass.
   */
  @SuppressWarnings("unchecked")
  public GenericDAOJPAImpl() {
    this.entityClass = (Class<E>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
  }

  /**
   * @return the entity manager of the current container's EntityManagerService
   */
  public EntityManager getEntityManager() {
    return ExoContainerContext.getCurrentContainer().getComponentInstanceOfType(EntityManagerService.class).getEntityManager();
  }

  /**
   * @param id the entity id
   * @return the entity, or null
   */
  public E find(ID id) {
    return getEntityManager().find(entityClass, id);
  }

  /**
   * @param entity a new entity, persisted
   * @return the entity
   */
  public E create(E entity) {
    return inTransaction(manager -> {
      manager.persist(entity);
      return entity;
    });
  }

  /**
   * @param entity an entity, merged
   * @return the merged entity
   */
  public E update(E entity) {
    return inTransaction(manager -> manager.merge(entity));
  }

  /**
   * @param entity an entity, removed
   */
  public void delete(E entity) {
    inTransaction(manager -> {
      manager.remove(manager.contains(entity) ? entity : manager.merge(entity));
      return null;
    });
  }

  /**
   * Runs some work in the current transaction, or in a new one committed after it and rolled back
   * when it fails.
   *
   * @param work the work with the entity manager
   * @return what the work gives
   */
  protected <T> T inTransaction(Function<EntityManager, T> work) {
    EntityManager manager = getEntityManager();
    EntityTransaction transaction = manager.getTransaction();
    boolean begun = !transaction.isActive();
    if (begun) {
      transaction.begin();
    }
    try {
      T result = work.apply(manager);
      if (begun) {
        transaction.commit();
      }
      return result;
    } catch (RuntimeException e) {
      if (begun && transaction.isActive()) {
        transaction.rollback();
      }
      throw e;
    }
  }
}

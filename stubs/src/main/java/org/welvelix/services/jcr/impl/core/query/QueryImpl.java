/*
 * Stand-in for the platform's query type: a JCR query of the Jackrabbit stand-in repository, which
 * hands its results on with nodes of the platform's node type (see JcrProxy).
 */
package org.welvelix.services.jcr.impl.core.query;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;

import org.welvelix.services.jcr.impl.JcrProxy;

/**
 * A query whose number of results can be limited ({@link #setLimit(long)}).
 */
public class QueryImpl implements Query {

  private final Query query;

  /**
   * @param query the Jackrabbit query
   */
  public QueryImpl(Query query) {
    this.query = query;
  }

  @Override
  public QueryResult execute() throws RepositoryException {
    return (QueryResult) JcrProxy.wrap(query.execute());
  }

  @Override
  public void setLimit(long limit) {
    query.setLimit(limit);
  }

  @Override
  public void setOffset(long offset) {
    query.setOffset(offset);
  }

  @Override
  public String getStatement() {
    return query.getStatement();
  }

  @Override
  public String getLanguage() {
    return query.getLanguage();
  }

  @Override
  public String getStoredQueryPath() throws RepositoryException {
    return query.getStoredQueryPath();
  }

  @Override
  public Node storeAsNode(String absPath) throws RepositoryException {
    return (Node) JcrProxy.wrap(query.storeAsNode(absPath));
  }

  @Override
  public void bindValue(String varName, Value value) throws RepositoryException {
    query.bindValue(varName, value);
  }

  @Override
  public String[] getBindVariableNames() throws RepositoryException {
    return query.getBindVariableNames();
  }
}

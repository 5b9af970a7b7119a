/*
 * Part of the JCR stand-in: wraps what the Jackrabbit repository hands out so that sessions are the
 * platform's ExtendedSession, nodes its ExtendedNode and queries its QueryImpl, all the way down
 * (workspaces, query managers, results, iterators, properties), and unwraps what goes back in.
 */
package org.welvelix.services.jcr.impl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.Node;
import javax.jcr.RangeIterator;
import javax.jcr.Session;
import javax.jcr.Workspace;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;
import javax.jcr.query.Row;

import org.welvelix.services.jcr.core.ExtendedNode;
import org.welvelix.services.jcr.core.ExtendedSession;
import org.welvelix.services.jcr.impl.core.query.QueryImpl;

/**
 * A proxy over a Jackrabbit object, with the JCR interfaces it implements.
 */
public final class JcrProxy implements InvocationHandler {

  private final Object target;

  private JcrProxy(Object target) {
    this.target = target;
  }

  /**
   * @param value what Jackrabbit returned
   * @return the value, wrapped when it is a session, item, workspace, query, result or iterator
   */
  public static Object wrap(Object value) {
    if (value instanceof Query query && !(value instanceof QueryImpl)) {
      return new QueryImpl(query);
    }
    boolean wrapped = value instanceof Session || value instanceof Item || value instanceof Workspace
        || value instanceof QueryManager || value instanceof QueryResult || value instanceof RangeIterator
        || value instanceof Row;
    if (!wrapped || Proxy.isProxyClass(value.getClass())) {
      return value;
    }
    Set<Class<?>> types = new LinkedHashSet<>();
    for (Class<?> type = value.getClass(); type != null; type = type.getSuperclass()) {
      collect(type.getInterfaces(), types);
    }
    if (value instanceof Session) {
      types.add(ExtendedSession.class);
    }
    if (value instanceof Node) {
      types.add(ExtendedNode.class);
    }
    return Proxy.newProxyInstance(JcrProxy.class.getClassLoader(), types.toArray(Class<?>[]::new),
                                  new JcrProxy(value));
  }

  /**
   * Calls a method on a Jackrabbit object with the arguments unwrapped, and wraps its result.
   *
   * @param target the Jackrabbit object
   * @param method a method of one of its JCR interfaces, or of Object
   * @param args the arguments, possibly wrapped
   * @return the result, wrapped
   * @throws Throwable what the method threw
   */
  public static Object call(Object target, Method method, Object[] args) throws Throwable {
    for (int i = 0; args != null && i < args.length; i++) {
      if (args[i] != null && Proxy.isProxyClass(args[i].getClass())
          && Proxy.getInvocationHandler(args[i]) instanceof JcrProxy proxy) {
        args[i] = proxy.target;
      }
    }
    try {
      return wrap(method.invoke(target, args));
    } catch (InvocationTargetException e) {
      // The platform's identifiers have no set form: one Jackrabbit can't read names no node
      if ("getNodeByIdentifier".equals(method.getName()) && e.getCause().getCause() instanceof IllegalArgumentException) {
        throw new ItemNotFoundException(String.valueOf(args[0]), e.getCause());
      }
      throw e.getCause();
    }
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
    return call(target, method, args);
  }

  private static void collect(Class<?>[] interfaces, Set<Class<?>> types) {
    for (Class<?> type : interfaces) {
      if (type.getName().startsWith("javax.jcr.")) {
        types.add(type);
      }
      collect(type.getInterfaces(), types);
    }
  }
}

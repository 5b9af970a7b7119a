/*
 * Stand-in for the platform's JCR repository service: starts an in-memory Apache Jackrabbit
 * repository (jcr/repository.xml: memory file systems and bundles, search indexes in RAM), registers
 * the platform's node types (jcr/platform-nodetypes.cnd) then those of every jcr/nodetypes.cnd
 * resource on the classpath (the add-ons' own), and hands it out as the current repository; stop()
 * shuts it down.
 */
package org.welvelix.services.jcr;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.welvelix.services.jcr.config.RepositoryEntry;
import org.welvelix.services.jcr.core.ManageableRepository;
import org.welvelix.services.jcr.impl.JcrProxy;

/**
 * Gives the JCR repository.
 */
public class RepositoryService {

  private final Path home;

  private final RepositoryImpl jackrabbit;

  private final ManageableRepository repository;

  /**
   * Starts the repository and registers the node types.
   *
   * @throws Exception when the repository can't start or a node type can't be registered
   */
  public RepositoryService() throws Exception {
    ClassLoader loader = RepositoryService.class.getClassLoader();
    home = Files.createTempDirectory("jcr");
    RepositoryConfig config;
    try (InputStream xml = loader.getResourceAsStream("jcr/repository.xml")) {
      config = RepositoryConfig.create(xml, home.toString());
    }
    jackrabbit = RepositoryImpl.create(config);
    RepositoryEntry entry = new RepositoryEntry(config.getDefaultWorkspaceName());
    InvocationHandler handler = (proxy, method, args) -> method.getName().equals("getConfiguration")
        ? entry
        : JcrProxy.call(jackrabbit, method, args);
    repository = (ManageableRepository) Proxy.newProxyInstance(loader, new Class<?>[] { ManageableRepository.class },
                                                               handler);
    List<URL> nodeTypes = new ArrayList<>(List.of(loader.getResource("jcr/platform-nodetypes.cnd")));
    nodeTypes.addAll(Collections.list(loader.getResources("jcr/nodetypes.cnd")));
    Session session = jackrabbit.login(new SimpleCredentials("admin", new char[0]));
    try {
      for (URL url : nodeTypes) {
        try (Reader cnd = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
          CndImporter.registerNodeTypes(cnd, session);
        }
      }
    } finally {
      session.logout();
    }
  }

  /**
   * @return the repository
   * @throws RepositoryException never here; the platform's may
   */
  public ManageableRepository getCurrentRepository() throws RepositoryException {
    return repository;
  }

  /**
   * Shuts the repository down and deletes its home folder.
   *
   * @throws IOException when the home folder can't be deleted
   */
  public void stop() throws IOException {
    jackrabbit.shutdown();
    try (Stream<Path> files = Files.walk(home)) {
      files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
    }
  }
}

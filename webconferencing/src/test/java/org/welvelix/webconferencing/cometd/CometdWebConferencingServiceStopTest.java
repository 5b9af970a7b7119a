/*
 * Tests the callHandlers executor that runs call commands for CometdWebConferencingService. The
 * service is built with every collaborator mocked, and the static
 * ExoContainer.hasProfile("cluster") is stubbed to false for the construction only. The tests then
 * check three things: the executor uses named daemon threads, stop shuts it down and waits for a
 * command already running, and a stop called on an interrupted thread returns promptly and keeps
 * the interrupt flag.
 */
package org.welvelix.webconferencing.cometd;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welvelix.container.ExoContainer;
import org.welvelix.services.cache.CacheService;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.security.IdentityRegistry;
import org.welvelix.webconferencing.WebConferencingService;
import org.welvelix.webconferencing.support.CallLogService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mortbay.cometd.continuation.EXoContinuationBayeux;

/**
 * Unit tests of the call command threads management of the {@link CometdWebConferencingService}.
 */
public class CometdWebConferencingServiceStopTest {

  private CometdWebConferencingService cometdService;

  @BeforeEach
  public void setUp() {
    // The static mock is closed when the try block ends, so the cluster stub holds only while the
    // constructor runs.
    try (MockedStatic<ExoContainer> exoContainer = mockStatic(ExoContainer.class)) {
      exoContainer.when(() -> ExoContainer.hasProfile("cluster")).thenReturn(false);
      cometdService = new CometdWebConferencingService(mock(IdentityRegistry.class),
                                                       mock(OrganizationService.class),
                                                       mock(WebConferencingService.class),
                                                       mock(EXoContinuationBayeux.class),
                                                       mock(CacheService.class),
                                                       mock(CallLogService.class));
    }
  }

  @Test
  public void testTheCallCommandsRunOnDaemonThreadsThatEndWithTheService() throws Exception {
    // Given a call command executed on a command thread
    Thread commandThread = cometdService.callHandlers.submit(Thread::currentThread).get(5, TimeUnit.SECONDS);

    // Then it runs on a named daemon thread
    assertTrue(commandThread.getName().startsWith("webconferencing-call-thread-"));
    assertTrue(commandThread.isDaemon(), "A call command thread must not keep the JVM alive");

    // When the service is stopped
    cometdService.stop();

    // Then no new command is accepted and the command threads end
    assertTrue(cometdService.callHandlers.isShutdown());
    assertTrue(cometdService.callHandlers.awaitTermination(5, TimeUnit.SECONDS),
               "The call command threads must end once the service stopped");
  }

  @Test
  public void testTheStopWaitsForACallCommandAlreadySubmitted() throws Exception {
    // Given a call command running on a command thread
    CountDownLatch started = new CountDownLatch(1);
    AtomicBoolean completed = new AtomicBoolean();
    // The command sleeps 300 ms and sets completed only if it was not interrupted, so a stop that
    // interrupted it or did not wait for it would leave completed false.
    cometdService.callHandlers.submit(() -> {
      started.countDown();
      try {
        Thread.sleep(300);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
      completed.set(true);
    });
    assertTrue(started.await(5, TimeUnit.SECONDS));

    // When the service is stopped while the command runs
    cometdService.stop();

    // Then the stop waits for the command to end
    assertTrue(completed.get(), "A call command submitted before the stop must reach its end before the stop returns");
    assertTrue(cometdService.callHandlers.isTerminated());
  }

  @Test
  public void testAStopInterruptedWhileWaitingKeepsTheInterruptOfItsThread() throws Exception {
    // Given a call command running on a command thread the stop has to wait
    CountDownLatch started = new CountDownLatch(1);
    CountDownLatch release = new CountDownLatch(1);
    // The command blocks until it is released or 5 seconds pass, so a stop that waited for it
    // would take close to that time.
    cometdService.callHandlers.submit(() -> {
      started.countDown();
      try {
        release.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    });
    assertTrue(started.await(5, TimeUnit.SECONDS));

    // When the thread the service is stopped on is interrupted while waiting the command
    long start = System.nanoTime();
    // The interrupt is set before stop, so stop's wait for the commands ends at once.
    Thread.currentThread().interrupt();
    try {
      cometdService.stop();

      // Then the stop does keep the interrupt for its caller to handle, and does not wait the command to end
      assertTrue(Thread.interrupted(), "A stop interrupted while waiting for the call commands must keep the interrupt of its thread");
      long waited = TimeUnit.NANOSECONDS.toSeconds(System.nanoTime() - start);
      // Less than 5 seconds shows that stop did not sit out the command's release timeout.
      assertTrue(waited < 5, "An interrupted stop must not wait for the call commands");
    } finally {
      // Clear the interrupt and let the command end
      Thread.interrupted();
      release.countDown();
    }
    assertTrue(cometdService.callHandlers.awaitTermination(5, TimeUnit.SECONDS));
  }

}

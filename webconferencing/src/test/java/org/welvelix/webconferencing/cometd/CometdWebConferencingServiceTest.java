/*
 * Checks that remote calls through the Cometd service act only for the user whose session made
 * them. Each test hands rcCalls or rcLogs an argument map whose exoId is either the subscribed
 * session user or another user. It then verifies on mocks whether the message reached the handler
 * pool or the call log, and what the caller got back. setUp builds the service with mocked eXo
 * services, a Bayeux that knows one subscription, a caller tied to SESSION_ID and a call log
 * service returning a mock log. Every effect is therefore seen through Mockito verification, with
 * no real threads or log files.
 */
package org.welvelix.webconferencing.cometd;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.contains;
import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.cometd.annotation.server.RemoteCall;
import org.cometd.bayeux.server.ServerSession;
import org.welvelix.container.ExoContainer;
import org.welvelix.services.cache.CacheService;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.security.IdentityRegistry;
import org.welvelix.webconferencing.WebConferencingService;
import org.welvelix.webconferencing.client.ErrorInfo;
import org.welvelix.webconferencing.support.CallLog;
import org.welvelix.webconferencing.support.CallLogService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mortbay.cometd.continuation.EXoContinuationBayeux;

public class CometdWebConferencingServiceTest {

  private static final String       SESSION_USER    = "john";

  private static final String       OTHER_USER      = "mary";

  private static final String       SESSION_ID      = "session-john";

  /**
   * Built once from the error factory the service is expected to use; verify compares by equals,
   * so a refusal must pass exactly this JSON text to failure.
   */
  private static final String       UNAUTHORIZED    = ErrorInfo.clientError("Unauthorized user").asJSON();

  private EXoContinuationBayeux     exoBayeux;

  private CallLogService            callLogs;

  private CallLog                   callLog;

  private RemoteCall.Caller         caller;

  private CometdWebConferencingService cometdService;

  @BeforeEach
  public void setUp() {
    // the session user is subscribed with the session id
    exoBayeux = mock(EXoContinuationBayeux.class);
    // Only this user and session pair is stubbed; Mockito answers false for any other pair, so
    // OTHER_USER counts as not subscribed with SESSION_ID.
    when(exoBayeux.isSubscribed(SESSION_USER, SESSION_ID)).thenReturn(true);

    // the call log writes into a mock log
    callLogs = mock(CallLogService.class);
    callLog = mock(CallLog.class);
    // Returning a mock log lets the tests check the written record, and lets
    // testLogForAnotherUserIsRefused show that getLog is never reached.
    when(callLogs.getLog()).thenReturn(callLog);

    // the caller's server session has the session id
    ServerSession session = mock(ServerSession.class);
    when(session.getId()).thenReturn(SESSION_ID);
    caller = mock(RemoteCall.Caller.class);
    // The caller's server session is the only route to the session id, which links the caller to
    // the subscription stubbed above.
    when(caller.getServerSession()).thenReturn(session);

    // create the service in a non-clustered container
    try (MockedStatic<ExoContainer> exoContainer = mockStatic(ExoContainer.class)) {
      // The static mock is active only inside this try block, so hasProfile answers false just
      // while the constructor runs and is restored right after.
      exoContainer.when(() -> ExoContainer.hasProfile("cluster")).thenReturn(false);
      cometdService =
                    new CometdWebConferencingService(mock(IdentityRegistry.class),
                                                    mock(OrganizationService.class),
                                                    mock(WebConferencingService.class),
                                                    exoBayeux,
                                                    mock(CacheService.class),
                                                    callLogs) {
                      // don't create real thread executors
                      @Override
                      protected ExecutorService createThreadExecutor(String threadNamePrefix, int maxFactor, int queueFactor) {
                        // A mock executor records submit calls without running the Runnable, so
                        // callHandlers can be verified and no handler code runs during the test.
                        return mock(ExecutorService.class);
                      }
                    };
    }
  }

  @Test
  public void testCallCommandOfTheSessionUserIsProcessed() {
    // Only exoId differs between the two call tests; here it is the subscribed SESSION_USER, so
    // the command passes the user check.
    cometdService.service.rcCalls(caller, callArguments(SESSION_USER));

    // a message of the session user is processed in the pool
    verify(cometdService.callHandlers).submit(any(Runnable.class));
    // no failure is returned to the caller
    verify(caller, never()).failure(nullable(Object.class));
  }

  @Test
  public void testCallCommandForAnotherUserIsRefused() {
    // OTHER_USER isn't subscribed with SESSION_ID, so the command is expected to be refused before
    // anything is submitted to the pool.
    cometdService.service.rcCalls(caller, callArguments(OTHER_USER));

    // a message of another user is answered with an unauthorized error
    verify(caller).failure(UNAUTHORIZED);
    // and is not processed
    verify(cometdService.callHandlers, never()).submit(any(Runnable.class));
  }

  @Test
  public void testLogOfTheSessionUserIsWritten() {
    // The expected record contains exoId and exoClientId joined by a dash, followed by the data
    // text, which gives SESSION_USER plus "-client-1 call started"; nullable accepts the time
    // argument whether it is parsed or null.
    cometdService.service.rcLogs(caller, logArguments(SESSION_USER));

    // a record of the session user is written to the log
    verify(callLog).info(contains(SESSION_USER + "-client-1 call started"), nullable(LocalDateTime.class));
    // and the message is acknowledged
    verify(caller).result("{}");
    // A successful log message is answered with result alone; any failure call on top of it would
    // break this check.
    verify(caller, never()).failure(nullable(Object.class));
  }

  @Test
  public void testLogForAnotherUserIsRefused() {
    cometdService.service.rcLogs(caller, logArguments(OTHER_USER));

    // a record of another user doesn't reach the log
    verify(caller).failure(UNAUTHORIZED);
    verify(callLog, never()).info(anyString(), nullable(LocalDateTime.class));
    // getLog is never called, so the refusal comes before the call log is touched at all.
    verify(callLogs, never()).getLog();
  }

  /**
   * Builds a call command message; the client, container, call id, command and state stay fixed,
   * so the outcome depends on the user check alone.
   */
  private Map<String, Object> callArguments(String userId) {
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("exoId", userId);
    arguments.put("exoClientId", "client-1");
    arguments.put("exoContainerName", "portal");
    arguments.put("id", "call-1");
    arguments.put("command", "update");
    arguments.put("state", "joined");
    return arguments;
  }

  /**
   * Builds a log message at CallLog.INFO_LEVEL, which is why the record is expected through info;
   * the client id and the data text make up the fragment checked in
   * testLogOfTheSessionUserIsWritten.
   */
  private Map<String, Object> logArguments(String userId) {
    Map<String, Object> arguments = new HashMap<>();
    arguments.put("exoId", userId);
    arguments.put("exoClientId", "client-1");
    arguments.put("level", CallLog.INFO_LEVEL);
    arguments.put("timestamp", "2026-11-09T20:00:00.000Z");
    arguments.put("data", "call started");
    return arguments;
  }
}

/*
 * Checks how JitsiProvider.extractCallId turns a Jitsi link back into a call id. The call id is
 * the path segment after "/jitsi/meet/", and it ends at a query, a fragment or a slash. Links that
 * don't match, links with an empty segment, and null all give null. The last test runs the same
 * extraction through findCallId on the CallProvider type.
 */
package org.welvelix.webconferencing.jitsi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.mock;

import org.welvelix.webconferencing.CallProvider;
import org.junit.jupiter.api.Test;

/**
 * Pins how a Jitsi link is read back into a call id through
 * {@link org.welvelix.webconferencing.CallProvider#findCallId(String)}: the
 * room name is the call id. The agenda appends {@code ?inviteId=<id>} to the
 * link; an invite id is not part of the call id and must be stripped.
 */
class JitsiProviderFindCallIdTest {

  @Test
  void stripsTheInviteIdTheAgendaAppends() {
    // The expected id is everything between "/jitsi/meet/" and "?", so "?inviteId=abc123" is
    // dropped whole.
    assertEquals("g_42-0b6e1f0c9d3a4e2f8a1b2c3d4e5f6a7b",
                 JitsiProvider.extractCallId("https://tribe.example.com/jitsi/meet/g_42-0b6e1f0c9d3a4e2f8a1b2c3d4e5f6a7b?inviteId=abc123"));
  }

  @Test
  void readsALinkWithoutQuery() {
    assertEquals("g_sales_team", JitsiProvider.extractCallId("https://tribe.example.com/jitsi/meet/g_sales_team"));
  }

  @Test
  void stopsAtAFragmentOrAFurtherSegment() {
    assertEquals("p_john-mary", JitsiProvider.extractCallId("https://host/jitsi/meet/p_john-mary#config"));
    // A trailing slash ends the segment just as "#" does, so the id carries no slash.
    assertEquals("p_john-mary", JitsiProvider.extractCallId("https://host/jitsi/meet/p_john-mary/"));
  }

  @Test
  void answersNullForAnythingElse() {
    assertNull(JitsiProvider.extractCallId("https://teams.microsoft.com/l/meetup-join/19%3ameeting"));
    // An empty segment gives null, never an empty string, and the query in the next case doesn't
    // change that.
    assertNull(JitsiProvider.extractCallId("https://host/jitsi/meet/"));
    assertNull(JitsiProvider.extractCallId("https://host/jitsi/meet/?inviteId=abc"));
    // Null input returns null rather than throwing.
    assertNull(JitsiProvider.extractCallId(null));
  }

  /**
   * The provider answers {@code findCallId} through the {@link CallProvider}
   * type with Jitsi's own extraction.
   */
  @Test
  void theProviderAnswersThroughTheSpi() {
    // CALLS_REAL_METHODS makes the mock run the real method bodies without calling a constructor,
    // so findCallId runs its own code and no provider dependencies are needed.
    CallProvider provider = mock(JitsiProvider.class, CALLS_REAL_METHODS);
    assertEquals("g_space", provider.findCallId("https://host/jitsi/meet/g_space?inviteId=x"));
    assertNull(provider.findCallId("https://zoom.us/j/123"));
  }
}

/*
 * Exercises how UserInfo keeps its client IDs as one comma-separated string: added IDs stay in
 * first-added order without duplicates, and a starter ID is listed with a leading * until it is
 * joined. IDs that cannot be listed are skipped, and the oldest entries are dropped to keep the
 * string within 255 characters. Each test builds a fresh UserInfo, so no state is shared between
 * them.
 */
package org.welvelix.webconferencing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * Unit test for the client IDs of {@link UserInfo}, kept as a comma-separated
 * list.
 */
class UserInfoClientIdsTest {

  @Test
  void addedClientsAreKeptInTheirOrderOnce() {
    UserInfo user = new UserInfo("john", "John", "Smith");

    user.addClientId("a");
    user.addClientId("b");
    user.addClientId("a");
    // A null ID is skipped silently, leaving the list unchanged.
    user.addClientId(null);

    // The repeated "a" keeps its first position instead of being moved to the end.
    assertEquals("a,b", user.getClientId());
    assertTrue(user.hasSameClientId("a"));
    assertTrue(user.hasSameClientId("b"));
    assertFalse(user.hasSameClientId("c"));
    assertFalse(user.hasSameClientId(null));
  }

  @Test
  void removingTheLastClientLeavesNone() {
    UserInfo user = new UserInfo("john", "John", "Smith");
    user.setClientId("a,b");

    assertTrue(user.removeClientId("a"));
    assertEquals("b", user.getClientId());
    assertTrue(user.hasJoinedClientIds());

    // Removing an unknown ID reports false and leaves the list as it was.
    assertFalse(user.removeClientId("c"));
    assertEquals("b", user.getClientId());

    assertTrue(user.removeClientId("b"));
    // Once the list is empty the getter returns null rather than an empty string.
    assertNull(user.getClientId());
    assertFalse(user.hasJoinedClientIds());
  }

  @Test
  void theClientACallWasStartedFromIsKnownButNotJoined() {
    UserInfo user = new UserInfo("john", "John", "Smith");

    // The client a call was started from is known even while it is not joined to it yet.
    user.setStarterClientId("page");
    assertTrue(user.hasSameClientId("page"));
    assertFalse(user.hasJoinedClientIds());

    // Clients are kept in order, [*page] first and followed by [window].
    user.addClientId("window");
    assertEquals("*page,window", user.getClientId());
    assertTrue(user.hasJoinedClientIds());

    // Removing the joined client leaves only the starter one, which can be removed too.
    assertTrue(user.removeClientId("window"));
    assertFalse(user.hasJoinedClientIds());
    assertTrue(user.removeClientId("page"));
    assertNull(user.getClientId());
  }

  @Test
  void theClientACallWasStartedFromJoinsItInPlace() {
    UserInfo user = new UserInfo("john", "John", "Smith");

    user.setStarterClientId("page");
    user.addClientId("window");
    // Joining from the starter client marks it as joined, keeping its place in the list.
    user.addClientId("page");

    // The * mark is dropped from page, so the string shows two joined clients in their original
    // order.
    assertEquals("page,window", user.getClientId());

    assertTrue(user.removeClientId("window"));
    // Still true after window goes, because page now counts as joined.
    assertTrue(user.hasJoinedClientIds());
  }

  @Test
  void aClientIdThatCannotBeListedIsIgnored() {
    UserInfo user = new UserInfo("john", "John", "Smith");
    user.addClientId("a");

    // IDs containing the list separator or the starter mark, and empty ones, are not listed.
    user.addClientId("b,c");
    user.addClientId("*d");
    user.addClientId("");

    assertEquals("a", user.getClientId());

    // A starter client ID that cannot be listed leaves no client listed.
    user.setStarterClientId("*e");
    // The earlier "a" is gone too, so setting a starter ID replaces the whole list rather than
    // adding to it.
    assertNull(user.getClientId());
  }

  @Test
  void theOldestClientsAreDroppedWhenTheListOutgrowsItsColumn() {
    UserInfo user = new UserInfo("john", "John", "Smith");

    String first = UUID.randomUUID().toString();
    user.addClientId(first);
    String second = UUID.randomUUID().toString();
    user.addClientId(second);
    // Seven IDs with their separators would take 258 characters, more than the 255 characters column holds.
    for (int i = 0; i < 5; i++) {
      user.addClientId(UUID.randomUUID().toString());
    }

    // Each UUID string is 36 characters, so six of them with five commas take 221, which fits.
    assertTrue(user.getClientId().length() <= 255);
    // The oldest client is dropped to make room for the new one.
    assertFalse(user.hasSameClientId(first));
    assertTrue(user.hasSameClientId(second));
    assertEquals(6, user.getClientId().split(",").length);
  }

  @Test
  void aClientIdIsListedOnlyWhenItFitsTheColumnMarkedAsTheStarter() {
    UserInfo user = new UserInfo("john", "John", "Smith");
    String full = "x".repeat(254);

    // A starter ID of 254 characters fills the column with its mark; a longer one is not listed.
    user.setStarterClientId(full);
    // 254 characters plus the leading * gives exactly 255.
    assertEquals(255, user.getClientId().length());
    user.setStarterClientId(full + "x");
    // The 255-character ID would need 256 with its mark, so nothing is listed and the previous
    // starter is replaced.
    assertNull(user.getClientId());
    user.addClientId(full + "x");
    // Added without the mark it would fit at 255, yet it is still refused, so the limit applied is
    // the length the ID would have as a starter.
    assertNull(user.getClientId());

    user.addClientId(full);
    // A 254-character ID added as joined is listed without a mark.
    assertEquals(full, user.getClientId());
  }

}

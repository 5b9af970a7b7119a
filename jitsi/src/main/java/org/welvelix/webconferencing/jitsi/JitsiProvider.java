/*
 * The Jitsi call provider. Its meeting links end in /jitsi/meet/<call id>, so a link found in an
 * agenda event is read back into the call it names. It is declared in the kernel configuration of
 * this part as a plugin of WebConferencingService, active through its provider-configuration.
 */
package org.welvelix.webconferencing.jitsi;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.welvelix.container.xml.InitParams;
import org.welvelix.webconferencing.CallProvider;
import org.welvelix.webconferencing.UserInfo;

/**
 * Jitsi provider: the call id is the room name of the meeting link.
 */
public class JitsiProvider extends CallProvider {

  /** The provider type. */
  public static final String TYPE      = "jitsi";

  /** The provider title. */
  public static final String TITLE     = "Jitsi";

  /** The provider version. */
  public static final String VERSION   = "1.0.0";

  /** The path of a meeting link that the room name follows. */
  private static final String MEET_PATH = "/jitsi/meet/";

  /** Identities the provider was turned off for; it is on for all others. */
  private final Set<String> unconfigured = ConcurrentHashMap.newKeySet();

  /**
   * @param params the plugin's init parameters, with the {@code provider-configuration}
   *          properties
   */
  public JitsiProvider(InitParams params) {
    super(params);
  }

  /**
   * Reads the call id of a Jitsi meeting link: the path segment after
   * {@code /jitsi/meet/}, up to a query, a fragment or a further segment.
   *
   * @param url the meeting link
   * @return the call id, or null when the link is no Jitsi meeting link or names
   *         no room
   */
  public static String extractCallId(String url) {
    int start = url == null ? -1 : url.indexOf(MEET_PATH);
    if (start < 0) {
      return null;
    }
    String room = url.substring(start + MEET_PATH.length());
    int end = StringUtils.indexOfAny(room, "?#/");
    return StringUtils.defaultIfEmpty(end < 0 ? room : room.substring(0, end), null);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String findCallId(String url) {
    return extractCallId(url);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Settings getSettings() {
    return new Settings(this);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getType() {
    return TYPE;
  }

  /**
   * Only this provider's own type is supported.
   */
  @Override
  public String[] getSupportedTypes() {
    return new String[] { getType() };
  }

  /**
   * Jitsi knows no IM accounts: always null.
   */
  @Override
  public UserInfo.IMInfo getIMInfo(String imId) {
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getTitle() {
    return TITLE;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getVersion() {
    return VERSION;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setConfiguredForIdentity(String identityId, boolean configured) {
    if (configured) {
      unconfigured.remove(identityId);
    } else {
      unconfigured.add(identityId);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isConfiguredForIdentity(String remoteId) {
    return !unconfigured.contains(remoteId);
  }
}

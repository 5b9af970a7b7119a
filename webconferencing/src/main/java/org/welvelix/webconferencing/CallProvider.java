/*
 * The base of a call provider plugin (such as Jitsi or Pexip): its type, title, version, the
 * settings it gives to clients, whether it is configured for a space, and whether it reads its
 * calls from meeting links. A provider is active when the "active" property of its
 * "provider-configuration" properties-param is true.
 */
package org.welvelix.webconferencing;

import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;

/**
 * A call provider.
 */
public abstract class CallProvider {

  /** The properties-param holding the provider configuration. */
  public static final String      CONFIG_PROVIDER_CONFIGURATION = "provider-configuration";

  /** The property telling whether the provider is active. */
  public static final String      CONFIG_PROVIDER_ACTIVE        = "active";

  /** The provider configuration, or null when none is given. */
  protected final PropertiesParam config;

  /**
   * The settings of a provider that its clients get.
   */
  public static class Settings {

    /**
     * @param provider the provider of the settings (not kept)
     */
    public Settings(CallProvider provider) {
    }
  }

  /**
   * @param params the init parameters, with the "provider-configuration" properties
   */
  public CallProvider(InitParams params) {
    this.config = params == null ? null : params.getPropertiesParam(CONFIG_PROVIDER_CONFIGURATION);
  }

  /**
   * @return true when the configuration makes the provider active
   */
  public boolean isActive() {
    return config != null && Boolean.parseBoolean(config.getProperty(CONFIG_PROVIDER_ACTIVE));
  }

  /**
   * Reads the id of a call of this provider from a meeting link.
   *
   * @param url the meeting link
   * @return the call id, or null when the link is not one of this provider
   */
  public String findCallId(String url) {
    return null;
  }

  /**
   * @return the settings for the clients
   */
  public abstract Settings getSettings();

  /**
   * @return the provider type
   */
  public abstract String getType();

  /**
   * @return the types of calls the provider supports
   */
  public abstract String[] getSupportedTypes();

  /**
   * @param imId the IM account id
   * @return the IM account of the provider, or null
   */
  public abstract UserInfo.IMInfo getIMInfo(String imId);

  /**
   * @return the provider title
   */
  public abstract String getTitle();

  /**
   * @return the provider version
   */
  public abstract String getVersion();

  /**
   * @param identityId the identity (a space) id
   * @param configured whether the provider is configured for it
   */
  public abstract void setConfiguredForIdentity(String identityId, boolean configured);

  /**
   * @param remoteId the identity (a space) remote id
   * @return true when the provider is configured for it
   */
  public abstract boolean isConfiguredForIdentity(String remoteId);
}

/*
 * Registers a Pexip call provider with the web conferencing service once Spring has injected its
 * dependencies, and keeps a per-space enabled flag in the settings service. The constructor builds
 * its own init parameters marking the provider active, so it needs no outside configuration.
 * getActiveProvidersForSpace finds a space by id and reports one active provider whose enabled
 * state comes from isConfiguredForIdentity. setConfiguredForIdentity writes that flag and
 * isConfiguredForIdentity reads it back, so both must use the same context, scope and key.
 */
package org.welvelix.webconferencing.pexip;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.List;

import org.welvelix.commons.api.settings.SettingService;
import org.welvelix.commons.api.settings.SettingValue;
import org.welvelix.commons.api.settings.data.Context;
import org.welvelix.commons.api.settings.data.Scope;
import org.welvelix.container.configuration.ConfigurationException;
import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.services.log.ExoLogger;
import org.welvelix.services.log.Log;
import org.welvelix.social.core.space.model.Space;
import org.welvelix.social.core.space.spi.SpaceService;
import org.welvelix.webconferencing.ActiveCallProvider;
import org.welvelix.webconferencing.CallProvider;
import org.welvelix.webconferencing.UserInfo;
import org.welvelix.webconferencing.WebConferencingService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PexipProvider extends CallProvider {
  protected static final Log LOG = ExoLogger.getLogger(PexipProvider.class);

  public static final String TYPE  = "pexip";

  public static final String TITLE = "Pexip";

  @Autowired
  private SettingService settingService;

  @Autowired
  private SpaceService spaceService;

  @Autowired
  private WebConferencingService webConferencingService;

  public static final String VERSION = "1.0.0";

  /**
   * initParams() has to be static because it runs inside the super(...) call, before any instance
   * field exists.
   */
  public PexipProvider() throws ConfigurationException {
    super(initParams());
  }

  /**
   * The inner class is bound to its provider instance, so getUrl reads the URL from the provider
   * that created it.
   */
  public class PexipSettings extends CallProvider.Settings {

    public PexipSettings() {
      super(PexipProvider.this);
    }

    public String getUrl() {
      return PexipProvider.this.getUrl();
    }
  }
  
  
  /**
   * Runs after field injection, so webConferencingService is set; the constructor could not
   * register the plugin because the field is still null there.
   */
  @PostConstruct
  public void init() {
    this.webConferencingService.addPlugin(this);
  }

  @Override
  public PexipSettings getSettings() {
    // A new settings object is built on every call.
    return new PexipSettings();
  }

  /**
   * Get Pexip's base URL.
   * 
   * @return {@link String}
   */
  public String getUrl() {
    return "url-to-build";
  }
  /**
   * Get current provider {@link ActiveCallProvider} collection for a given Space
   *
   * @param spaceId {@link String} space id
   * @return {@link List} of {@link ActiveCallProvider}
   */  public List<ActiveCallProvider> getActiveProvidersForSpace(String spaceId) {
    // An unknown id gives an empty list, not null, so callers can iterate the result without a
    // null check.
    Space space = spaceService.getSpaceById(spaceId);
    if (space != null) {
      // List.of is immutable, so the single entry is copied into an ArrayList that callers can
      // extend.
      return new ArrayList<>(List.of(
          new ActiveCallProvider(TYPE, TITLE, null, true, isConfiguredForIdentity(space.getPrettyName()))
      ));
    }
    return new ArrayList<>();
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
      return new String[] {getType()};
  }

  /**
   * No IM info for this provider, always returns null.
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
  public void setConfiguredForIdentity(String spaceId, boolean configured) {
    // Stored under the GLOBAL context, scoped to the space id, with the provider type as the
    // setting name; this method takes a space id while isConfiguredForIdentity takes a pretty
    // name.
    settingService.set(Context.GLOBAL, Scope.SPACE.id(spaceId), getType(), new SettingValue<>(configured));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isConfiguredForIdentity(String remoteId) {
    Space space = spaceService.getSpaceByPrettyName(remoteId);
    if (space != null) {
      // Uses space.getId() so the lookup hits the same scope that setConfiguredForIdentity wrote.
      SettingValue<?> settingValue = settingService.get(Context.GLOBAL, Scope.SPACE.id(space.getId()), getType());
      // A space with no stored setting counts as enabled; otherwise the stored value is parsed, so
      // true gives true and false or any other text gives false.
      return settingValue == null || Boolean.parseBoolean(settingValue.getValue().toString());
    } else {
      // A remoteId that names no space, such as a user identity, is treated as enabled.
      return true;
    }
  }
  
  /**
   * Builds the "provider-configuration" properties parameter with active=true, which the super
   * constructor receives.
   */
  private static InitParams initParams() {
      InitParams initParams = new InitParams();
      PropertiesParam param = new PropertiesParam();
      param.setName("provider-configuration");
      param.setProperty("active", "true");

      initParams.addParameter(param);

      return initParams;
  }
}

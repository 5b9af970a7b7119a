/*
 * Tests how WebConferencingService reads its leave-grace-time init param, as returned by
 * getLeaveGraceTime. Each test builds a fresh service through service(), which supplies mocked
 * InitParams with a JWT secret and, only when given a value, a leave-grace-time ValueParam.
 */
package org.welvelix.webconferencing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.welvelix.container.xml.InitParams;
import org.welvelix.container.xml.PropertiesParam;
import org.welvelix.container.xml.ValueParam;
import org.welvelix.web.security.codec.CodecInitializer;
import org.junit.jupiter.api.Test;

/**
 * Specifies how the {@code leave-grace-time} init-param of the {@code WebConferencingService} is read.
 */
class WebConferencingServiceLeaveGraceTest {

  /** Without the init-param, there is no leave grace time. */
  @Test
  void theLeaveGraceTimeIs0SecondsWhenUnset() {
    // With no ValueParam stubbed, the mock returns null for leave-grace-time, and the grace time
    // reads as 0.
    assertEquals(0, service(null).getLeaveGraceTime());
  }

  @Test
  void theLeaveGraceTimeIsReadFromItsInitParam() {
    assertEquals(30, service("30").getLeaveGraceTime());
    // Surrounding spaces are trimmed, so " 5 " reads as 5.
    assertEquals(5, service(" 5 ").getLeaveGraceTime());
    assertEquals(0, service("0").getLeaveGraceTime());
  }

  @Test
  void aWrongLeaveGraceTimeFallsBackTo0Seconds() {
    // A negative value, a non-number and the long value 2147484 all fall back to 0 instead of
    // failing construction.
    assertEquals(0, service("-1").getLeaveGraceTime());
    assertEquals(0, service("soon").getLeaveGraceTime());
    assertEquals(0, service(String.valueOf(2147484L)).getLeaveGraceTime());
  }

  private WebConferencingService service(String leaveGraceTime) {
    // the constructor reads the JWT secret key from its init params
    InitParams initParams = mock(InitParams.class);
    PropertiesParam jwtParams = new PropertiesParam();
    jwtParams.setProperty("secret-key", "secret");
    when(initParams.getPropertiesParam("jwt-configuration")).thenReturn(jwtParams);

    // A null argument leaves the param unstubbed, which is the "unset" case.
    if (leaveGraceTime != null) {
      ValueParam param = new ValueParam();
      param.setName("leave-grace-time");
      param.setValue(leaveGraceTime);
      when(initParams.getValueParam("leave-grace-time")).thenReturn(param);
    }

    // Every constructor argument but the init params and the codec initializer is null, since only
    // the constructor's parsing is exercised.
    return new WebConferencingService(null,
                                      null,
                                      null,
                                      null,
                                      null,
                                      null,
                                      null,
                                      null,
                                      null,
                                      null,
                                      null,
                                      null,
                                      null,
                                      null,
                                      null,
                                      initParams,
                                      null,
                                      mock(CodecInitializer.class));
  }
}

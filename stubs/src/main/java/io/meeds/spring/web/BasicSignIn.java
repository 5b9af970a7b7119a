/*
 * Stand-in for the platform's sign-in: HTTP Basic credentials of a user of the organization
 * stand-in sign the request in (its remote user and the current ConversationState); a request
 * without them, or with other credentials, goes on unsigned; a @Secured handler refuses it with 401.
 */
package io.meeds.spring.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;
import org.welvelix.services.organization.OrganizationService;
import org.welvelix.services.organization.User;
import org.welvelix.services.security.ConversationState;
import org.welvelix.services.security.Identity;
import org.welvelix.services.security.IdentityRegistry;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Signs requests in with HTTP Basic against the organization's users and guards @Secured handlers.
 */
@Component
public class BasicSignIn implements Filter, HandlerInterceptor, WebMvcConfigurer {

  @Autowired
  private OrganizationService organizationService;

  @Autowired
  private IdentityRegistry    identityRegistry;

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
                                                                                            ServletException {
    String userId = signedInUser((HttpServletRequest) request);
    if (userId == null) {
      chain.doFilter(request, response);
      return;
    }
    Identity identity = new Identity(userId);
    identityRegistry.register(identity);
    ConversationState.setCurrent(new ConversationState(identity));
    try {
      chain.doFilter(new HttpServletRequestWrapper((HttpServletRequest) request) {
        @Override
        public String getRemoteUser() {
          return userId;
        }
      }, response);
    } finally {
      ConversationState.setCurrent(null);
    }
  }

  @Override
  public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
    // Only the presence of a signed-in user is checked here, and the roles named in @Secured are
    // not read, so any signed-in user passes; Spring Security's method security, when secured
    // annotations are enabled, also checks those roles.
    if (handler instanceof HandlerMethod method && request.getRemoteUser() == null
        && (method.hasMethodAnnotation(Secured.class) || method.getBeanType().isAnnotationPresent(Secured.class))) {
      response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      return false;
    }
    return true;
  }

  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    registry.addInterceptor(this);
  }

  private String signedInUser(HttpServletRequest request) throws ServletException {
    String header = request.getHeader("Authorization");
    if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
      return null;
    }
    String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
    try {
      User user = organizationService.getUserHandler().findUserByName(credentials[0]);
      return user != null && credentials.length == 2 && credentials[1].equals(user.getPassword()) ? credentials[0] : null;
    } catch (Exception e) {
      throw new ServletException("Cannot read the user " + credentials[0], e);
    }
  }
}

/*
 * Stand-in for the platform's Spring kernel bridge: exposes every component of the running kernel
 * container as a Spring bean, so that @Autowired fields of the Spring parts resolve to them.
 */
package io.meeds.spring.kernel;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.stereotype.Component;
import org.welvelix.container.ExoContainer;
import org.welvelix.container.ExoContainerContext;

/**
 * Registers the kernel components as singletons of the Spring context.
 */
@Component
public class KernelBeans implements BeanDefinitionRegistryPostProcessor {

  @Override
  public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
    // Beans are added as singletons below.
  }

  @Override
  public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
    ExoContainer container = ExoContainerContext.getCurrentContainer();
    if (container == null) {
      return;
    }
    Set<String> names = new HashSet<>();
    for (Object component : container.getComponentInstancesOfType(Object.class)) {
      String name = component.getClass().getName();
      for (int i = 2; !names.add(name); i++) {
        name = component.getClass().getName() + "#" + i;
      }
      beanFactory.registerSingleton(name, component);
    }
  }
}

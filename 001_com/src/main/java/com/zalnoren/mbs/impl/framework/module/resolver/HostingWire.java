/*
 * Wraps another Wire and forwards the capability, requirement and provider to it unchanged, while
 * getRequirer answers with the Resource passed to the constructor instead of the wrapped wire's
 * requirer.
 */
package com.zalnoren.mbs.impl.framework.module.resolver;

import org.osgi.resource.Capability;
import org.osgi.resource.Requirement;
import org.osgi.resource.Resource;
import org.osgi.resource.Wire;

// Wire that reports the given host as its requirer
class HostingWire implements Wire {
  private Wire wire;
  private Resource host;
  
  HostingWire(Wire wire, Resource host) {
    this.wire = wire;
    this.host = host;
  }

  @Override
  public Capability getCapability() {
    return wire.getCapability();
  }

  @Override
  public Requirement getRequirement() {
    return wire.getRequirement();
  }

  @Override
  public Resource getProvider() {
    return wire.getProvider();
  }

  @Override
  public Resource getRequirer() {
    return host;
  }
}

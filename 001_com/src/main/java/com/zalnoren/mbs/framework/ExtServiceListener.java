package com.zalnoren.mbs.framework;

import org.osgi.annotation.versioning.ConsumerType;
import org.osgi.framework.ServiceListener;

/**
 * @see ServiceListener
 */

@ConsumerType
public interface ExtServiceListener extends ServiceListener {

  // no new methods for now
}

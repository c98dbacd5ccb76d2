/*
 * Hands out substitutors: shared ones for environment variables and system properties, and a fresh
 * VariableSubstitutorImpl for each map or Properties passed. Setter changes therefore stay private
 * only on the fresh ones.
 */
package com.zalnoren.mbs.impl.framework.module.substitutor;

import com.zalnoren.mbs.services.substitutor.SubstitutorFactory;
import com.zalnoren.mbs.services.substitutor.VariableSubstitutor;

import java.util.Map;
import java.util.Properties;

public class SubstitutorFactoryImpl implements SubstitutorFactory {

  @Override
  public VariableSubstitutor environmentVariableSubstitutor() {
    return EnvSubstitutor.INSTANCE;
  }

  @Override
  public VariableSubstitutor systemPropertySubstitutor() {
    return VariableSubstitutorImpl.SYS_PROP_SUBSTITUTOR;
  }

  @Override
  public VariableSubstitutor substitutor(Map<String, String> valueMap) {
    return new VariableSubstitutorImpl(valueMap);
  }

  @Override
  public VariableSubstitutor substitutor(Properties properties) {
    // Properties is a Map, so the raw-Map constructor accepts it directly.
    return new VariableSubstitutorImpl(properties);
  }

}

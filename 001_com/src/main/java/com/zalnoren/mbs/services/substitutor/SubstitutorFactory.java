package com.zalnoren.mbs.services.substitutor;

import java.util.Map;
import java.util.Properties;

/**
 * Creates {@link VariableSubstitutor}s over a source of variables.
 */
public interface SubstitutorFactory {

  VariableSubstitutor environmentVariableSubstitutor();

  VariableSubstitutor systemPropertySubstitutor();

  /**
   * Variables are looked up by name in values. The Properties overload does the same for a
   * Properties source.
   */
  VariableSubstitutor substitutor(Map<String, String> values);

  VariableSubstitutor substitutor(Properties values);
}

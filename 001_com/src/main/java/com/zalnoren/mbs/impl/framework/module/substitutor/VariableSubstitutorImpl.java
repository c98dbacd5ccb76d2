/*
 * Replaces ${name} references in text with values from a given map, using a commons-text
 * StringSubstitutor. It is built from a Map or from Properties through one raw-Map constructor.
 * Setters change the substitutor and return this for chaining.
 */
package com.zalnoren.mbs.impl.framework.module.substitutor;

import com.zalnoren.mbs.impl.framework.Framework;
import com.zalnoren.mbs.services.substitutor.VariableSubstitutor;

import java.util.Map;

import org.apache.commons.text.StringSubstitutor;

class VariableSubstitutorImpl implements VariableSubstitutor {

  /**
   * Built once at class initialisation from the value Framework.sysprops holds then, and shared by
   * every caller of systemPropertySubstitutor.
   */
  static final VariableSubstitutor SYS_PROP_SUBSTITUTOR = new VariableSubstitutorImpl(Framework.sysprops);

  private StringSubstitutor substitutor;

  @SuppressWarnings("unchecked")
  VariableSubstitutorImpl(Map valueMap) {
    substitutor = new StringSubstitutor(valueMap);
  }

  @Override
  public String substitute(String text) {
    // Keys missing from the map leave their reference unchanged.
    return substitutor.replace(text);
  }

  @Override
  public VariableSubstitutor setEnableSubstitutionInVariables(boolean enableSubstitutionInVariables) {
    substitutor.setEnableSubstitutionInVariables(enableSubstitutionInVariables);
    return this;
  }

  @Override
  public VariableSubstitutor setDisableSubstitutionInValues(boolean disableSubstitutionInValues) {
    substitutor.setDisableSubstitutionInValues(disableSubstitutionInValues);
    return this;
  }

  @Override
  public VariableSubstitutor setEscapeChar(char escapeCharacter) {
    substitutor.setEscapeChar(escapeCharacter);
    return this;
  }

}

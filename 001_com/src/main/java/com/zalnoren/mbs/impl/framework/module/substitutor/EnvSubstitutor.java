/*
 * Replaces ${name} references in text with the values of process environment variables, using a
 * commons-text StringSubstitutor. Each setter changes that substitutor and returns this for
 * chaining. Only the one shared INSTANCE is handed out, so a setter call changes substitution for
 * every holder of it.
 */
package com.zalnoren.mbs.impl.framework.module.substitutor;

import com.zalnoren.mbs.services.substitutor.VariableSubstitutor;

import org.apache.commons.text.StringSubstitutor;
import org.apache.commons.text.lookup.StringLookupFactory;

class EnvSubstitutor implements VariableSubstitutor {

  /**
   * Single shared instance returned by SubstitutorFactoryImpl.environmentVariableSubstitutor.
   */
  static final VariableSubstitutor INSTANCE = new EnvSubstitutor();

  private StringSubstitutor substitutor = new StringSubstitutor(StringLookupFactory.INSTANCE.environmentVariableStringLookup());

  @Override
  public String substitute(String text) {
    // Names with no matching environment variable are left as written. A null text gives null.
    return substitutor.replace(text);
  }

  @Override
  public VariableSubstitutor setEnableSubstitutionInVariables(boolean enableSubstitutionInVariables) {
    // When enabled, a variable name may itself contain references, which are resolved before the
    // lookup.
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

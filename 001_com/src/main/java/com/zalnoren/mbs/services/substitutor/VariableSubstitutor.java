package com.zalnoren.mbs.services.substitutor;

/**
 * Replaces ${name} references in a text with the values of the variables. The setters return the
 * substitutor itself.
 */
public interface VariableSubstitutor {

  /**
   * References to unknown variables are left as they are.
   */
  String substitute(String text);

  /**
   * Whether a variable name may itself contain references, as in ${a${b}}.
   */
  VariableSubstitutor setEnableSubstitutionInVariables(boolean enable);

  /**
   * Whether references in the value of a variable are left unreplaced.
   */
  VariableSubstitutor setDisableSubstitutionInValues(boolean disable);

  /**
   * The character that, put before a reference, keeps it from being replaced.
   */
  VariableSubstitutor setEscapeChar(char escape);
}

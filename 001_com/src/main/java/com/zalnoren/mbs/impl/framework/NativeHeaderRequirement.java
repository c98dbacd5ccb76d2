/*
 * Joins the filters of its clauses, ORing them when there are several, and returns null when the
 * result has three characters or fewer.
 */
package com.zalnoren.mbs.impl.framework;

import java.util.ArrayList;
import java.util.List;

public class NativeHeaderRequirement {

    List<NativeHeaderClause> clauses = new ArrayList<NativeHeaderClause>(3);
    boolean isOptional = false;

    String generateFilter() {
        StringBuffer sb = new StringBuffer();
        if (clauses.size() > 1) {
            sb.append("(|");
        }
        for (NativeHeaderClause clause : clauses) {
            sb.append(clause.generateFilter());
        }
        if (clauses.size() > 1) {
            sb.append(')');
        }
        
        // An empty clause contributes "", so a requirement with no clauses, or with one empty
        // clause, gives null.
        return sb.length() > 3 ? sb.toString() : null;
    }
}

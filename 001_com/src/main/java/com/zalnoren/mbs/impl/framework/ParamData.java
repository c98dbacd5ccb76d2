/*
 * A value key made of an argument array and an int, compared element by element; a null array is
 * stored as an empty one.
 */
package com.zalnoren.mbs.impl.framework;

class ParamData {

    private Object[] args;
    private int intArg;

    ParamData(Object[] args, int intArg) {
        this.args = args != null ? args : new Object[0];
        this.intArg = intArg;
    }

    public boolean equals(Object other) {

        if (!(other instanceof ParamData)) return false;

        ParamData data = (ParamData)other;
        if (intArg != data.intArg) return false;
        if (args.length != data.args.length) return false;

        for (int i = 0; i < args.length; i++) {
            if (args[i] == null) {
                if (data.args[i] != null) return false;
            } else {
                if (!args[i].equals(data.args[i])) return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int acc = 1;
        for (Object arg : args) {
            if (arg != null) {
                // Null elements are skipped and the rest are multiplied together after adding
                // 109391, so the order of arguments does not change the hash; no args with intArg
                // 2 gives 79 + 146 = 225.
                acc *= (arg.hashCode() + 109391);
            }
        }

        return 79 * acc + 73 * intArg;
    }
}

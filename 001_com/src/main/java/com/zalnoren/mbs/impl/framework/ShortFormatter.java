/*
 * Builds each log entry in the inherited buffer sb as '#', the module, the level name and "> "
 * before the message, using align for the padding. The throwable's stack trace is written to out,
 * plus its cause for a BundleException. The buffer text is returned and the buffer is cleared.
 */
package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.log.Formatter;
import com.zalnoren.util.log.LogEntry;

import org.osgi.framework.BundleException;

final class ShortFormatter extends Formatter{

    public String format(LogEntry entry){
        String ret = null;
        // Locking sb keeps concurrent calls from mixing their text in the shared buffer.
        synchronized (sb) {
            // prefix
            sb.append('#');
            sb.append(entry.module);
            align(sb, 5);
            switch (entry.level) {
            case 1:
                sb.append("ERROR");
                break;
            case 2:
                sb.append("WARNING");
                break;
            case 3:
                sb.append("INFO");
                break;
            case 4:
                sb.append("DEBUG");
                break;
            // Levels outside 1 to 4 show as their number, so level 7 prints "7".
            default:
                sb.append(entry.level);
            }
            align(sb, 13);
            sb.append("> ");

            // Print the message itself
            sb.append(entry.message);
            out.println();

            // If available exception print it
            if (entry.throwable != null) {
                entry.throwable.printStackTrace(out);
                // Print nested exception when a BundleException is caught
                if (entry.throwable instanceof BundleException) {
                    BundleException be = (BundleException)entry.throwable;

                    // Only a BundleException gets this extra cause printout.
                    if (be.getCause() != null) {
                        sb.append("The nested exception is :");
                        out.println();
                        be.getCause().printStackTrace(out);
                    }
                }
            }

            out.flush();
            ret = sb.toString();
            // Clearing after copying keeps the next entry from starting with this one's text.
            sb.setLength(0);
        }

        return ret;
    }
}

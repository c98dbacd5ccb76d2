/*
 * Boots the framework twice with the comms3 communication setting and checks the messages its
 * comms instance records. run executes inside the booted framework through fixture.after. It
 * prints the sent list at once, and again from a listener when the system bundle begins stopping.
 * When the probe.request property is set, it also delivers that request and waits for the
 * framework to leave the running state. The test method pulls the SENT, STOPPING, ANSWER and STATE
 * lines back out of the output and checks the message ids in them.
 */
package com.zalnoren.mbs.impl.framework;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.SynchronousBundleListener;

import com.zalnoren.mbsa.core.Core;
import com.zalnoren.mbsa.impl.comms.CommsImpl;

public class Comms3Test {

    @Test
    public void comms3ReportsTheFrameworksLifeAndStopsOnTheAgentsRequest() throws Exception {
        File dir = new File("target/comms3-test").getAbsoluteFile();
        FrameworkBootTest.deleteAll(dir);
        dir.mkdirs();
        String[] props = {"mbs.storage.root=storage", "mbs.exit.novmshutdown=true", "mbs.comms=comms3", "fixture.after=" + Comms3Test.class.getName()};
        String out = BehindCheck.run(dir, FrameworkBootTest.concat(props, "fixture.stop=true"));
        // line keeps only the one output line starting with each prefix, so each check below looks
        // at a single snapshot of the sent list.
        String booted = line(out, "SENT "), stopping = line(out, "STOPPING ");
        // After boot the list must hold 4101 before 4102 and no 4103 yet; indexOf > 0 holds
        // because the line begins with SENT, so the text can never sit at index 0.
        assertTrue(out, booted.indexOf("com.zalnoren.mbsa#1 CommsMessage[com.zalnoren.mbsa.rtc, 4101, 8 bytes]") > 0
            && booted.indexOf("rtc, 4101") < booted.indexOf("rtc, 4102") && !booted.contains("4103"));
        assertTrue(out, stopping.contains("CommsMessage[com.zalnoren.mbsa.rtc, 4103, 8 bytes]"));

        // ACTION_RTC_REQUEST_STOP: answered, then the framework stops without telling the agent it is stopping
        out = BehindCheck.run(dir, FrameworkBootTest.concat(props, "probe.request=4201"));
        // State 4 is Bundle.RESOLVED: the system bundle left ACTIVE and STOPPING within the
        // polling window of run.
        assertTrue(out, out.contains("ANSWER CommsMessage[null, 0, 0 bytes]") && out.contains("STATE 4"));
        assertTrue(out, line(out, "STOPPING ").contains("4102") && !out.contains("4103"));
    }

    private static String line(String out, String start) {
        // Looking for a newline before the prefix keeps matches in the middle of a line out; a
        // prefix on the very first output line is not found and yields an empty string.
        int i = out.indexOf("\n" + start);
        return i < 0 ? "" : out.substring(i + 1, out.indexOf('\n', i + 1));
    }

    /** fixture.after: prints what the stand-in kept, and again when the system bundle begins stopping. */
    public static void run(BundleContext ctx) throws Exception {
        CommsImpl comms = (CommsImpl) ((Core) ctx.getService(ctx.getServiceReference(Core.class.getName()))).getInstance("com.zalnoren.mbsa.comms");
        System.out.println("SENT " + comms.sent);
        ctx.addBundleListener((SynchronousBundleListener) e -> {
            // Bundle id 0 is the system bundle; a synchronous listener prints before the framework
            // carries on with stopping, while comms.sent still shows the list at that moment.
            if (e.getType() == BundleEvent.STOPPING && e.getBundle().getBundleId() == 0) {
                System.out.println("STOPPING " + comms.sent);
            }
        });
        if (System.getProperty("probe.request") != null) {
            System.out.println("ANSWER " + comms.deliver("com.zalnoren.mbs.framework", Integer.getInteger("probe.request"), null));
            // Polls every 50 ms, at most 600 times (about 30 seconds), while the system bundle is
            // ACTIVE or STOPPING, so STATE shows where the stop got to.
            for (int i = 0; i < 600 && (Framework.systemBundle.getState() & (Bundle.ACTIVE | Bundle.STOPPING)) != 0; i++) {
                Thread.sleep(50);
            }
            System.out.println("STATE " + Framework.systemBundle.getState());
        }
    }
}

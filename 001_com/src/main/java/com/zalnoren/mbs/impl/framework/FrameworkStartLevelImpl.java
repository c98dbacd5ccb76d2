package com.zalnoren.mbs.impl.framework;

import com.zalnoren.util.common.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.startlevel.FrameworkStartLevel;

/**
 * The system bundle's start level: a change of the framework start level is queued for a
 * SetStartLevelThread, which tells the given listeners when it is done.
 */
public class FrameworkStartLevelImpl implements FrameworkStartLevel {
    /**
     * The jobs waiting for the setter thread, shared by every instance; guarded by itself.
     */
    private static final List<SetStartLevelJob> toSet = new ArrayList<SetStartLevelJob>();

    public Bundle getBundle() {
        return Framework.systemBundle;
    }

    public int getStartLevel() {
        return Framework.startLevelService.getStartLevel();
    }

    /**
     * As StartLevel.setStartLevel, the level is checked and stored at once; a setter thread is
     * started when none runs.
     */
    public void setStartLevel(int startlevel, FrameworkListener... listeners) {
        // The permission is checked before anything is validated or stored.
        if (Framework.useSecurity) {
            Framework.security.checkAdminPermission(Framework.systemBundle, "startlevel");  //$NON-NLS-1$
        }
        // An invalid level throws before it is saved or queued.
        Framework.startLevelService.checkLevel(startlevel);
        Framework.startLevelService.saveStartLevels(null, StartLevelImpl.frameworkStartLevelKey, startlevel);
        // The queue add, the check for a running setter thread and its start share toSet's lock,
        // so concurrent callers start only one thread.
        synchronized (toSet) {
            toSet.add(new SetStartLevelJob(SetStartLevelJob.FRAMEWORK_START_LEVEL_JOB, null, 0, startlevel, listeners));
            if (Framework.startLevelService.setterThread == null) {
                Framework.startLevelService.setterThread = ThreadUtils.createThread(null, new SetStartLevelThread(toSet), "SetStartLevelThread");
                Framework.startLevelService.setterThread.start();
            }
        }
    }

    public int getInitialBundleStartLevel() {
        return Framework.startLevelService.getInitialBundleStartLevel();
    }

    public void setInitialBundleStartLevel(int startlevel) {
        Framework.startLevelService.setInitialBundleStartLevel(startlevel);
    }
}

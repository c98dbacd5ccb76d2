/*
 * Reports ids, memory, priority and CPU usage of a Windows process or thread by passing the stored
 * ids to static OsInfoImpl calls. When isProcess is false, tid is used for the pid, CPU and
 * priority queries, while memory still uses pid. CPU usage is cached between samples.
 */
package com.zalnoren.util.os.win;

import com.zalnoren.util.os.ProcessInfo;

/**
 * Process Info implementation for Windows platform.
 */
class WinProcessInfo implements ProcessInfo {

	static final long UPDATE_RATE = 1000;

	private long lastUpdateTime;
	private float cpuUsage;
	private long taskTime;

	private final int pid;
	private final int tid;
	private final boolean isProcess;


	WinProcessInfo(int pid, int tid, boolean isProcess) {
		this.pid = pid;
		this.tid = tid;
		this.isProcess = isProcess;
	}
	
	public final float getCPUUsage() {
		// lastUpdateTime starts at zero, so the first call samples; later calls within UPDATE_RATE
		// milliseconds reuse the cached value.
		if(System.currentTimeMillis() - lastUpdateTime < UPDATE_RATE) {
			return cpuUsage;
		}
		long otime = taskTime;
		taskTime = OsInfoImpl.getCPUUsage(isProcess?pid:tid, isProcess);
		long now = System.currentTimeMillis();
		long elapsed = now - lastUpdateTime;
		lastUpdateTime = now;
		// The first sample has no baseline, so it yields 0. If task time then grows by 500 over
		// 1000 elapsed milliseconds, the result is 50.0.
		cpuUsage = 0L == otime ? 0 : ((taskTime - otime) * 100f)/elapsed;
		return cpuUsage;
	}

	public final int getPGid() {
		return isProcess ? pid : OsInfoImpl.getPGid(tid);
	}

	public final int getPPid() {
		return isProcess ? OsInfoImpl.getPPid(pid) : 0;
	}

	public final int getPid() {
		return isProcess ? pid : tid;
	}

	public final long getPriority() {
		return OsInfoImpl.getPriority(isProcess ? pid : tid, isProcess);
	}

	public final long getVmRSS() {
		return OsInfoImpl.getVmRSS(pid);
	}

	public final long getVmSize() {
		return OsInfoImpl.getVmSize(pid);
	}

	public final String toString() {
		String TAB = " ";
		return new StringBuffer()
					.append("ProcessInfo ( ")
					.append("pid = ").append(getPid()).append(TAB)
					.append("ppid = ").append(getPPid()).append(TAB)
					.append("pgid = ").append(getPGid()).append(TAB)
					.append("vmRSS = ").append(getVmRSS()).append(TAB)
					.append("vmSize = ").append(getVmSize()).append(TAB)
					.append("priority = ").append(getPriority()).append(TAB)
					.append("cpuUsage = ").append(digit2(getCPUUsage()))
					.append(TAB).append(" )")
					.toString();
	}

	private final static double digit2(double x) {
		// Floors to two decimals, so 12.3456 becomes 12.34.
		return Math.floor(x*100)/100;
	}
}

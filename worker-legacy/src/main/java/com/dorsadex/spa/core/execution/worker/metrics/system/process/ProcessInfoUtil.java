/*
 * Builds and refreshes ProcessInfo trees for the current JVM process through OSHI. A recursive
 * walk puts every descendant, at any depth, into one flat list under the root. updateProcessInfo
 * refreshes each snapshot, drops stopped children, adds newly seen descendants and recomputes the
 * stats.
 */
package com.dorsadex.spa.core.execution.worker.metrics.system.process;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oshi.SystemInfo;
import oshi.software.os.OSProcess;
import oshi.software.os.OperatingSystem;

public final class ProcessInfoUtil {
    private OperatingSystem os = new SystemInfo().getOperatingSystem();

    public ProcessInfo getCurrentProcessInfo() {
        int currentPid = os.getProcessId();
        return new ProcessInfo(os.getProcess(currentPid), getDescendantsProcesses(currentPid));
    }

    public synchronized void updateProcessInfo(ProcessInfo processInfo) {
        Map<Integer, ProcessInfo> childProcesses = processInfo.getChildProcessesMap();
        updateProcessState(processInfo);
        childProcesses.values().forEach(this::updateProcessState);
        // Stopped children are dropped. Surviving entries are kept by putIfAbsent below, so their
        // CPU sampling history carries over.
        childProcesses.entrySet().removeIf(entry -> !entry.getValue().isRunning());

        getDescendantsProcesses(processInfo.getPid())
                .forEach(pi -> childProcesses.putIfAbsent(pi.getPid(), pi));

        childProcesses.values().forEach(ProcessInfo::updateProcessStats);
        processInfo.updateProcessStats();
    }

    private List<ProcessInfo> getDescendantsProcesses(int pid) {
        List<ProcessInfo> procs = new ArrayList<>();
        addChildProcesses(pid, procs);
        return procs;
    }

    private void addChildProcesses(int pid, List<ProcessInfo> procs) {
        // Returns at most 100 children per parent, sorted by uptime descending, with no filter.
        // The recursion below flattens grandchildren into the same list.
        List<OSProcess> children = os.getChildProcesses(pid, null, OperatingSystem.ProcessSorting.UPTIME_DESC, 100);
        if (children == null) {
            return;
        }
        for (OSProcess child : children) {
            if (child != null) {
                procs.add(new ProcessInfo(child, Collections.emptyList()));
                addChildProcesses(child.getProcessID(), procs);
            }
        }
    }

    private void updateProcessState(ProcessInfo processInfo) {
        OSProcess process = os.getProcess(processInfo.getPid());
        if (process != null) {
            processInfo.setProcess(process);
        } else {
            processInfo.setRunning(false);
        }
    }
}

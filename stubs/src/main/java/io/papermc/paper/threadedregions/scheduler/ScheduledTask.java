// Stand-in for the Paper/Folia API, written from the plug-in's calls.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {

    void cancel();

    boolean isCancelled();
}

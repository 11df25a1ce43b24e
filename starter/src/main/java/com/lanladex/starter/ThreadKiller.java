/*
 * Ends every other thread in the caller's thread group, subgroups included, with force that
 * escalates over time measured from construction. If any threads survive the last deadline, it
 * exits the JVM.
 */
package com.lanladex.starter;

public class ThreadKiller {
    /**
     * Ascending millisecond thresholds counted from start; passing each one advances the phase.
     */
    private int[] phases = new int[3];
    private long start;
    
    public ThreadKiller(){
        this(3000, 6000, 7000); //default: interrupt daemons for 3 sec, then interrupt all until 6 sec, then stop until 7 sec, then quit
    }

    public ThreadKiller(int phase1, int phase2, int phase3) {
        phases[0] = phase1;
        phases[1] = phase2;
        phases[2] = phase3;
        start = System.currentTimeMillis();
    }
    
    public void killAllThreads() throws InterruptedException{ 
        ThreadGroup ourGroup = Thread.currentThread().getThreadGroup();
        int activeCount = ourGroup.activeCount();
        // activeCount includes the current thread, so a count of 1 means every other thread has
        // ended.
        while(activeCount > 1){
            final int phase = getPhase();
            if(phase == phases.length){
                // Once all thresholds have passed with threads still running (for example at 7000
                // ms with the defaults), the JVM exits with status -1.
                System.exit(-1);
            } else {
                final Thread[] threads = new Thread[activeCount];
                // enumerate may fill fewer slots than the array holds, so only the first num
                // entries are used.
                final int num = ourGroup.enumerate(threads, true);
                for(int i=0; i<num; i++){
                    if(threads[i] != Thread.currentThread()){
                        handle(phase, threads[i]);
                    }
                }
                activeCount = ourGroup.activeCount();
                if(activeCount > 1){
                    // Waits 100 ms so interrupted threads can finish before the next round, by
                    // which time the phase may have advanced.
                    Thread.sleep(100);
                }
            }
        }
    }
    
    private void handle(final int phase, final Thread t) {
        switch(phase){
            case 0: //only daemon threads
                if(t.isDaemon()){
                    t.interrupt();
                }
                break; 
            case 1: //first normal phase
                t.interrupt();
                break;
            case 2: //second normal phase 
                t.stop();
                break;
        }
    }
    
    private int getPhase(){
        final long diff = (System.currentTimeMillis() - start);
        int i =0;
        // Counts the thresholds already passed: with the defaults, 4500 ms passes 3000 but not
        // 6000, giving phase 1.
        while(i<phases.length && diff >= phases[i]){
            i++;
        }
        return i;
    }
}

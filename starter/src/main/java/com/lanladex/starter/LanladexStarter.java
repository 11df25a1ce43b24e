/*
 * Runs an update-then-launch cycle on its own thread. It optionally installs a newer updater jar,
 * runs the updater in a fresh class loader, then runs the application from the Program directory
 * in another fresh loader and passes it the updater's info. Each loader is torn down after use:
 * threads killed, native libs unloaded, loader closed. A restart request therefore repeats the
 * cycle with freshly loaded jars. Class-loading and linking failures hand over to the updater's
 * repair, and the static wrappers expose the running component to other threads such as
 * WinLanladexStarter's startup listener.
 */
package com.lanladex.starter;

import java.io.File;

public class LanladexStarter extends Thread {
    private String[] args;
    protected static UpdaterWrapper updater;
    protected static ApplicationWrapper application;
    
    public LanladexStarter(String[] args){
        // The new thread group holds this thread and, by default, every thread created from it.
        // This lets ThreadKiller find and end all of them without touching outside threads.
        super(new ThreadGroup("Our threads"), "Main Thread");
        this.args = args;
    }

    
    /**
     * Returns the path unchanged here; subclasses can resolve relative paths against another base
     * directory.
     */
    protected String getDir(String path){
        return path;
    }
    
    @Override
    public void run(){
        try{  
            try{
                while(true){
                    Object updateInfo = null;
                    // With -skipUpdate the application receives null as updater info.
                    if(!isSkipUpdate()){ 
                        updateUpdater();
                        updateInfo = update(args); //temporary classloader
                    }
                    boolean restart = startLanladex(args, updateInfo);  //temporary classloader
                    // restart comes from the application's isRestart, which is read only after its
                    // launch returned normally.
                    if(restart){
                        System.out.println("Restarting...");
                        System.gc();  
                    } else {
                        break;
                    }
                }
            } catch(ClassNotFoundException e){
                e.printStackTrace();
                repair();
            } catch(NoClassDefFoundError e){
                e.printStackTrace();
                repair();
            } catch(UnsatisfiedLinkError e){
                e.printStackTrace();
                repair();
            }
        } catch(Throwable e){
            // run cannot throw checked exceptions, so RuntimeExceptions are rethrown as they are
            // and anything else, Errors included, is wrapped.
            throw e instanceof RuntimeException ? (RuntimeException)e : new RuntimeException(e);
        }
    }
    
    private boolean isSkipUpdate() { 
        for(String arg : args){
            if(arg.equals("-skipUpdate")){
                return true;
            }
        } 
        return false;
    }

    private void killAllThreads() throws InterruptedException{
        new ThreadKiller().killAllThreads();
    }
    
    protected Object update(String[] params) throws Throwable{
        LanladexClassLoader currentClassLoader = null;
        try{
            // Only the updater jar from Updater is loaded, not that whole directory.
            currentClassLoader = new LanladexClassLoader(getDir(UpdaterWrapper.UPDATER_DIR + File.separator + UpdaterWrapper.UPDATER_JAR));
            Thread.currentThread().setContextClassLoader(currentClassLoader);
            updater = new UpdaterWrapper(currentClassLoader.loadClass(UpdaterWrapper.UPDATER_CLASS).newInstance());
            updater.launch(params);
            // The result of the updater's public no-argument getUpdaterInfo becomes the
            // application's updater info.
            return updater.invoke("getUpdaterInfo", new Object[0]);
        } finally{ 
            // The wrapper is dropped and leftover threads are ended before the loader closes,
            // since those threads may still run its classes. Unloading native libs lets the next
            // loader load the same libraries.
            updater = null;
            killAllThreads();
            if(currentClassLoader != null){
                Thread.currentThread().setContextClassLoader(null);
                currentClassLoader.unloadNativeLibs();
                currentClassLoader.close();
                currentClassLoader = null; //prepare gc later
            }
            System.gc();
        } 
    }
    
    private void repair() throws Throwable{
        // This loader is not torn down afterwards; run ends once repair returns.
        LanladexClassLoader currentClassLoader = new LanladexClassLoader(getDir(UpdaterWrapper.UPDATER_DIR + File.separator + UpdaterWrapper.UPDATER_JAR));
        Thread.currentThread().setContextClassLoader(currentClassLoader);
        UpdaterWrapper updater = new UpdaterWrapper(currentClassLoader.loadClass(UpdaterWrapper.UPDATER_CLASS).newInstance()); 
        updater.repair(); 
    }
    
    private void updateUpdater(){
        // A new updater jar placed in Program replaces the one in Updater before the updater is
        // loaded. The old jar is deleted first, so the rename has no existing target.
        File maybeNew = new File(getDir(ApplicationWrapper.DIR + File.separator + UpdaterWrapper.UPDATER_JAR));
        File updaterLib = new File(getDir(UpdaterWrapper.UPDATER_DIR + File.separator + UpdaterWrapper.UPDATER_JAR));
        if(maybeNew.exists()){
            if(updaterLib.exists()){
                updaterLib.delete();
            }
            maybeNew.renameTo(updaterLib);
        }
    }
    
    protected boolean startLanladex(String[] params, Object updaterInfo) throws Throwable{
        boolean restart = false;
        LanladexClassLoader currentClassLoader = null;
        try{ 
            // The application's loader takes every jar in Program except the updater jar, the
            // starter jar and icons.jar.
            currentClassLoader = new LanladexClassLoader(getDir(ApplicationWrapper.DIR), UpdaterWrapper.UPDATER_JAR, "LanladexStarter.jar", "icons.jar");
            Thread.currentThread().setContextClassLoader(currentClassLoader);
            application = new ApplicationWrapper(currentClassLoader.loadClass(findStartClass(params)).newInstance());
            application.launch(params, updaterInfo);
            restart=application.isRestart();
        } finally{
            application = null;
            killAllThreads();  
            if(currentClassLoader != null){ 
                Thread.currentThread().setContextClassLoader(null);
                currentClassLoader.unloadNativeLibs();
                currentClassLoader.close();
                currentClassLoader = null;
            }
            System.gc();
        }
        return restart;
    }

    protected String findStartClass(String[] params) {
        for(int i=0; i<params.length ;i++){
            if(params[i].equals("-class")){
                // The argument after the first "-class" is used; for example, "-class a.B" yields
                // "a.B".
                return params[i+1];
            }
        }
        throw new RuntimeException("No starting class specified (e.g. -class com.lanladex.starter.LanladexStarter");
    }
    
    public static void main(String[] args){
        // Starts a new thread instead of running on main, so all work happens inside the new
        // thread group.
        new LanladexStarter(args).start();
    }
}

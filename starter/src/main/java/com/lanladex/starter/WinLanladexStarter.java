package com.lanladex.starter;

import com.install4j.api.launcher.StartupNotification;

import java.io.File;
import java.lang.reflect.Field;
import java.util.StringTokenizer;

public class WinLanladexStarter extends LanladexStarter implements StartupNotification.Listener{
    private static final String SWT_PATH = "swt.library.path";
    public static final String CLASS = "com.lanladex.platform.Lanladex";
    
    public WinLanladexStarter(String[] args){
        super(args);
        initBaseDir();
    }

    /**
     * Plain concatenation, so lanladex.basedir must end with a separator or be empty.
     */
    @Override
    protected String getDir(String path){
        return System.getProperty("lanladex.basedir") + path;
    }
    
    /**
     * Runs only when no base dir was given: the derived dir and its Program subdirectory become
     * lanladex.basedir and java.library.path. The asserts run only with -ea.
     */
    private void initBaseDir(){
        String baseDir = System.getProperty("lanladex.basedir");
        if(baseDir == null){
            baseDir = deriveBaseDir();
            System.setProperty("lanladex.basedir", baseDir);
            System.setProperty("java.library.path", baseDir + ApplicationWrapper.DIR);
            refreshLibraryPath();
        }
        assert(baseDir != null) : "Base Dir not set";
        assert(new File(baseDir).exists()) : "Base dir not found " + new File(baseDir).getAbsolutePath();
        assert(new File(baseDir).canWrite()) : "Cannot write to " + baseDir;
    }
 
    /**
     * Clearing ClassLoader's cached sys_paths makes the next native library lookup reread
     * java.library.path; without this the new value would not apply. Where reflection hides the
     * field (Java 12 and later), there is nothing to clear; any other reflection failure aborts
     * startup as a RuntimeException.
     */
    private void refreshLibraryPath(){
        final String fieldName = "sys_paths";
        try {
            Field field = ClassLoader.class.getDeclaredField(fieldName);
            boolean accessible = field.isAccessible();
            field.setAccessible(true);
            field.set(null, null);
            field.setAccessible(accessible);
        } catch(SecurityException e){
            throw new RuntimeException(e);
        } catch(IllegalArgumentException e){
            throw new RuntimeException(e);
        } catch(NoSuchFieldException e){
            // hidden: nothing to clear
        } catch(IllegalAccessException e){
            throw new RuntimeException(e);
        }
    }
    
    /**
     * On Vista this is a sibling "Public" of the user's home, e.g. C:\Users\x gives
     * C:\Users\Public\AppData\Lanladex\, ending with a separator for getDir. Elsewhere it is empty,
     * so paths resolve against the working directory.
     */
    private String deriveBaseDir(){
        if(System.getProperty("os.name").contains("Vista")){
            String home = System.getProperty("user.home");
            home = home.substring(0, home.lastIndexOf(File.separatorChar)); //parent of the user's home directory
            home += File.separator + "Public" + File.separator + "AppData" + File.separator + "Lanladex" + File.separator;
            return home;
        }
        return "";
    }
    
    @Override
    public void run(){
        // Registered before super.run so that later starts of the program are passed to whichever
        // component is running.
        StartupNotification.registerStartupListener(this); //install4j
        super.run();
    }
    
    @Override
    protected Object update(String[] params) throws Throwable{
        // SWT natives are taken from the directory of the component that is about to load.
        System.setProperty(SWT_PATH, getDir(UpdaterWrapper.UPDATER_DIR + File.separator));
        return super.update(params);
    }
    
    @Override
    protected boolean startLanladex(String[] params, Object updaterInfo) throws Throwable{
        System.setProperty(SWT_PATH, getDir(ApplicationWrapper.DIR + File.separator));
        return super.startLanladex(params, updaterInfo);
    }

    @Override
    protected String findStartClass(String[] params) {
        return CLASS;
    }
    
    public static void main(String[] args){
        new WinLanladexStarter(args).start();
    }

    //----------------------
    //--- Install4j-Listener
    //----------------------
    public void startupPerformed(String command) {
        // Handles another start of the program. The command is split on whitespace, so quoted
        // arguments containing spaces are broken apart. Failures are only printed.
        try {
            StringTokenizer tok = new StringTokenizer(command);
            final String[] args = new String[tok.countTokens()];
            for(int i=0; i<args.length ;i++){
                args[i] = tok.nextToken();
            } 
            
            // Copied to locals because the starter thread clears these static fields at any
            // moment; with neither running, the command is dropped.
            final ApplicationWrapper localApp = application;
            if(localApp != null){
                localApp.secondaryLaunch(args);
            } else {
                final UpdaterWrapper localUpdater = updater;
                if(localUpdater != null){
                    localUpdater.secondaryLaunch(args);
                }
            }
        } catch(Throwable e){
            e.printStackTrace();
        }
    } 
}

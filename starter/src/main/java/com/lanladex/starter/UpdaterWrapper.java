/*
 * Names where the updater jar and its entry class live, and forwards launch, secondary launch and
 * repair to the loaded updater instance by reflection.
 */
package com.lanladex.starter;

public class UpdaterWrapper extends ReflectiveWrapper{ 
    public static final String UPDATER_DIR = "Updater";
    public static final String UPDATER_CLASS = "com.lanladex.updater.Updater";
    public static final String UPDATER_JAR = "LanladexUpdater.jar";
    
    public UpdaterWrapper(Object wrapped){
        super(wrapped);
    }
    
    public void launch(String[] params) throws Throwable{ 
        // The parameter type is taken from the array's class, String[], so the updater must
        // declare a public launch(String[]).
        invoke("launch", new Object[]{params});
    }

    public void secondaryLaunch(String[] args) throws Throwable { 
        invoke("secondaryLaunch", new Object[]{args});
    }

    public void repair() throws Throwable {
        invoke("repair", new Object[0]);
    }
}

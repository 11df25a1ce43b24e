/*
 * Builds URL class loaders from a single jar, or from every jar in a directory minus excluded file
 * names, and lets more jars be added later. It can also release the native libraries its classes
 * loaded. The starter does this before closing the loader, so that a later loader can load the
 * same libraries again.
 */
package com.lanladex.starter;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Vector;

public class LanladexClassLoader extends URLClassLoader{

    public LanladexClassLoader(String dirOrJar, String... exclude){
        super(initClassPath(dirOrJar, exclude));
    }
    
    public LanladexClassLoader(int run) throws MalformedURLException{
        // Loads the single jar C:/lib<run>.jar; for example, run 2 gives C:/lib2.jar.
        super(new URL[]{new File("C:/lib" + run + ".jar").toURI().toURL()});
    }
    
    public void addJar(String jar){
        try{
            super.addURL(new File(jar).toURI().toURL());
        }catch(MalformedURLException e){
            throw new RuntimeException(e);
        }
    }
    
    /**
     * A directory yields one URL per direct child whose name ends in ".jar" (case-sensitive),
     * skipping names equal to any exclude entry; subdirectories are not searched. Any other path,
     * existing or not, yields just that one URL.
     */
    public static URL[] initClassPath(String dirOrJar,  String... exclude){
        try{
            final File file = new File(dirOrJar);
            if(file.isDirectory()){
                final String ending = ".jar";
                final ArrayList<URL> urls = new ArrayList<URL>();
                for(File f : file.listFiles()){
                    if(f.getName().endsWith(ending)){
                        boolean accept = true;
                        // Exclusion is by exact whole file name, so "LanladexUpdater.jar" excludes
                        // only that file.
                        for(String test : exclude){
                            if(test.equals(f.getName())){
                                accept = false;
                                break;
                            }
                        }
                        if(accept){
                            urls.add(f.toURI().toURL());
                        }
                    }
                }
                return urls.toArray(new URL[urls.size()]);
            } else {
                // Checked only when assertions are enabled with -ea.
                assert(dirOrJar.endsWith(".jar"));
                return new URL[]{file.toURI().toURL()};
            } 
        }catch(MalformedURLException e){
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends jars to an existing loader, using the same directory-or-jar rules as the
     * constructor.
     */
    public void addPath(String path, String... exclude) {
        for(URL url : initClassPath(path, exclude)){
            super.addURL(url);
        }
    } 
    
    /**
     * UnloadNativeLibs unloads all libs stored in this classloader.
     * This is only possible by accessing private data of ClassLoader; where reflection hides it
     * (Java 12 and later), there is nothing to do.
     */
    public void unloadNativeLibs() throws Throwable {
        String fieldName = "nativeLibraries";
        Field field;
        try{
            field = ClassLoader.class.getDeclaredField(fieldName);
        }catch(NoSuchFieldException e){
            return;
        }
        field.setAccessible(true);
        Vector libs = (Vector) field.get(this); 
        for(Object lib : libs){
            Method finalize = lib.getClass().getDeclaredMethod("finalize");
            finalize.setAccessible(true);
            finalize.invoke(lib);
        }
    } 
}

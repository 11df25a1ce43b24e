/*
 * Calls the application's entry points by name through reflection, so the starter needs no
 * compile-time link to classes from the application's own class loader. Optional methods fall back
 * to defaults when they are absent.
 */
package com.lanladex.starter;

public class ApplicationWrapper extends ReflectiveWrapper{ 
    public static final String DIR = "Program";
    
    public ApplicationWrapper(Object wrapped){
        super(wrapped);
    }
    
    public void launch(String[] params, Object info) throws Throwable{ 
        try{
            // Types are given explicitly because info may be null. With Object.class this matches
            // a public launch(String[], Object); if there is none, a public main(String[]) is
            // called instead, static or not.
            invoke("launch", new Object[]{params, info}, new Class[]{params.getClass(), Object.class});
        } catch(NoSuchMethodException e){
            invoke("main", new Object[]{params}, new Class[]{params.getClass()});
        }
    }

    public void secondaryLaunch(String[] args) throws Throwable { 
        invoke("secondaryLaunch", new Object[]{args});
    }

    public boolean isRestart() throws Throwable{
        try{
            // An application without isRestart is treated as never asking to restart.
            return (Boolean) invoke("isRestart", new Object[0]);
        } catch(NoSuchMethodException e){
            return false;
        }
    } 
}

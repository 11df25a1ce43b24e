/*
 * Wraps an object and calls its public methods by name through reflection. Whatever the called
 * method throws is rethrown as itself, not as InvocationTargetException.
 */
package com.lanladex.starter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveWrapper { 
    private Object wrapped;
    
    public ReflectiveWrapper(Object wrapped){
        this.wrapped = wrapped;
    }

    protected Object invoke(String name, Object[] params) throws Throwable{
        try{
            Class[] classes = new Class[params.length];
            for(int i=0; i<classes.length; i++){
                // Parameter types come from the arguments' runtime classes, so no argument may be
                // null. getMethod then finds only a method declared with exactly those types; for
                // example, a String[] argument never matches a parameter declared as Object.
                classes[i] = params[i].getClass();
            }
            return invoke(name, params, classes);
        } catch(InvocationTargetException e){
            throw e.getTargetException();
        }
    }
    
    protected Object invoke(String name, Object[] params, Class[] classes) throws Throwable{
        try{
            Class clazz = wrapped.getClass();
            // A missing method surfaces as NoSuchMethodException, which the wrappers catch to
            // supply defaults.
            Method method = clazz.getMethod(name, classes);
            return method.invoke(wrapped, params);
        } catch(InvocationTargetException e){
            throw e.getTargetException();
        }
    } 
}

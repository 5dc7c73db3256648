/*
 * Loads a Logger implementation by class name and creates it reflectively. The class loader that
 * loaded Logger is tried first, then the current thread's context class loader. Subclasses supply
 * info, warn and error, each with and without a Throwable.
 */
package com.brilatec.connector;

public abstract class Logger {
    
    // Loading the logger
    
    public static Class<Logger> load(String cls) throws ClassNotFoundException {
        ClassLoader loader = Logger.class.getClassLoader();
        Class clazz;
        try {
            clazz = loader.loadClass(cls);
        } catch (ClassNotFoundException e) {
            // Resort to the thread's context class loader
            clazz = Thread.currentThread().getContextClassLoader().loadClass(cls);
        }
        return clazz;
    }
    
    /**
     * Any failure, such as a missing class or no accessible no-argument constructor, becomes a
     * RuntimeException whose message names the class.
     */
    public static Logger newInstance(String cls) {
        try {
            return load(cls).newInstance();
        } catch ( Exception e ) {
            throw new RuntimeException("Cannot load class " + cls);
        }
    }
    
    // Logging methods
    
    public abstract void info(String message);
    
    public abstract void info(String message, Throwable t);
    
    public abstract void warn(String message);
    
    public abstract void warn(String message, Throwable t);
    
    public abstract void error(String message);
    
    public abstract void error(String message, Throwable t);
    
}

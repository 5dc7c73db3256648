/*
 * Loads a concrete string encryptor by class name. It tries this class's own class loader, then
 * the thread context loader, and newInstance calls the no-argument constructor.
 */
package com.brilatec.connector;

public abstract class Encryptor {

	public static Class<Encryptor> load(String clazzName)
			throws ClassNotFoundException {
		ClassLoader loader = Encryptor.class.getClassLoader();
		Class c;
		try {
			c = loader.loadClass(clazzName);
		} catch (ClassNotFoundException e) {
			c = Thread.currentThread().getContextClassLoader()
					.loadClass(clazzName);
		}
		return c;
	}

	public static Encryptor newInstance(String clazzName) {
		try {
			return (Encryptor) load(clazzName).newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Cannot load class " + clazzName);
		}
	}

	public abstract String encrypt(String s);

}

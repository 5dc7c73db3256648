/*
 * Returns the password unchanged.
 */
package com.brilatec.connector.impl;

import com.brilatec.connector.Encryptor;

public class NoopEncryptor extends Encryptor
{

	@Override
	public String encrypt(final String pwd)
	{
		return pwd;
	}

}

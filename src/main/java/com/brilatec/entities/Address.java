/*
 * Holds one postal address together with the recipient's first and last name; the constructor sets
 * all six public final fields once and they never change.
 */
package com.brilatec.entities;

public class Address {
	public final String firstName;
	public final String lastName;
	public final String addressPart1;
	public final String addressPart2;
	public final String zipCode;
	public final String city;

	public Address(String firstName, String lastName, String addressPart1, String addressPart2, String zipCode, String city) {
		this.firstName = firstName;
		this.lastName = lastName;
		this.addressPart1 = addressPart1;
		this.addressPart2 = addressPart2;
		this.zipCode = zipCode;
		this.city = city;
	}
}

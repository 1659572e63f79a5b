/*
 * Declares an empty public class with no fields or methods.
 */
package com.dorvetix;

public class Audio {
	
}

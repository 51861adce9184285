/*
 * Declares an empty class with no fields or methods.
 */
package com.dalberix.newble;

public class BandDfu {
}

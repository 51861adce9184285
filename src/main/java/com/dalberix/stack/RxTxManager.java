/*
 * Declares an empty public class with no fields or methods.
 */
package com.dalberix.stack;

public class RxTxManager {

}

/*
 * Declares an empty interface, with no methods, that the main activity implements.
 */
package com.selnorex.nes;

public interface InputListener
   {
   }

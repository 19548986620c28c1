/*
 * Declares an empty abstract base class with no members or behavior.
 */
package com.briletix.app;

public abstract class AppBase {}

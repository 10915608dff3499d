/*
 * Declares a class with no constructor parameters, members or body.
 */
package com.alnoren.primebrowser.interfaces

class BrowserViewLongPressListener

/*
 * The four levels ColoLogger handles; each needs a matching case in both of its switches.
 */
package net.pelvevik.androidcolocator.utils;

public enum LogLevel {
    INFO, WARN, ERROR, VERBOSE
}

/*
 * Declares a condition that takes no arguments and returns a boolean.
 */
package ru.lorvalia.common.util;

public interface Predicate0 {

	boolean apply();
}

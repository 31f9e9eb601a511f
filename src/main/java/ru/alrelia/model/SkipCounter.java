/*
 * Holds a skip count that starts at 10 and a long mills value.
 */
package ru.alrelia.model;

public class SkipCounter {
	public int skips=10;
	public long mills;
}

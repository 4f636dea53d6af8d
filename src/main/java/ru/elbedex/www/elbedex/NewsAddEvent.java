/*
 * Carries no data, so an instance signals by its type alone.
 */
package ru.elbedex.www.elbedex;

public class NewsAddEvent {
	public NewsAddEvent() {
	}
}

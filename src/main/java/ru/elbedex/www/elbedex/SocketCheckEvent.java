/*
 * An empty type with no fields and only a no-argument constructor.
 */
package ru.elbedex.www.elbedex;

@SuppressWarnings("ALL")
public class SocketCheckEvent {
    public SocketCheckEvent() {}
}

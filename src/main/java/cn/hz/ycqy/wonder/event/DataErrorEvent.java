/*
 * Carries no data; subscribers react to the event's type alone.
 */
package cn.hz.ycqy.wonder.event;

public class DataErrorEvent {
}

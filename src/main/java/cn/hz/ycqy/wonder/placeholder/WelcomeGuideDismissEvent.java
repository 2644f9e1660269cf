/*
 * An empty class with no fields or methods, so its instances carry no data.
 */
package cn.hz.ycqy.wonder.placeholder;

public class WelcomeGuideDismissEvent {
}

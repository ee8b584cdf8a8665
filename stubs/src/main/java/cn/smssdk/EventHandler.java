// Stand-in for the MobTech SMSSDK's EventHandler, which the app subclasses to hear results.
package cn.smssdk;

public class EventHandler {
    public void afterEvent(int event, int result, Object data) {
    }
}

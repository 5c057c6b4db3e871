/*
 * Callback interface through which a FeedbackEvent's transfer outcome reaches its receiver.
 */
package ji.v1event;

public interface FeedbackListener extends java.util.EventListener {

    void feedbackReceived(FeedbackEvent event);
}

/*
 * Contract for feedback messages that render themselves as one text string.
 */
package com.norvivel.mdm.android.client.util.sms.feedbacks;

public interface IMOMessage {

     String getText();
}

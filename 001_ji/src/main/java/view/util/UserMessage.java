/*
 * A message that can give its text in a requested language.
 */
package view.util;

public interface UserMessage {

	String getMessageWithLanguage(String language);
}

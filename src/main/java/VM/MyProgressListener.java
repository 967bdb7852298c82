/*
 * Callback receiving a background task's outcome: a description and an exception, or null on
 * success.
 */
package VM;

public interface MyProgressListener
{
	void progressReady(String description, Exception err);
}

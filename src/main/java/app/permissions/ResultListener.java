/*
 * Lets a host learn, by id, that an answerless dialog closed.
 */
package app.permissions;

/**
 * Told when a dialog that needs no answer (the background tracking disclosure) has been closed.
 */
public interface ResultListener {

	void onResult(int id, Object arg);
}

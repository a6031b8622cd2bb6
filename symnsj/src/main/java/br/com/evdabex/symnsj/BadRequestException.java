/*
 * Checked exception holding only a message; App catches it around syncConfig to log a warning and
 * deactivate sync.
 */
package br.com.evdabex.symnsj;

class BadRequestException extends Exception {

	public BadRequestException(String errorMessage) {
		super(errorMessage);
	}
}

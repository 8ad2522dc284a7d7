/*
 * Implemented by ClientCallbackOutput to receive text messages from a Server.
 */
package eventbox;

interface IClientCallback {
	void performCallback(String message) throws Exception;
}

// Example: run with  java -cp target/classes example/Example.java  after mvn -B package (or test).
// Waits for an EventBox on port 3000 (see stubs/EventBoxDevice.java for a stand-in), switches the
// buttons on, waits for a button and prints that event (or why the box didn't connect).

import eventbox.EventBox;
import eventbox.Response;

public class Example {
	public static void main(String[] args) throws Exception {
		EventBox eventBox = new EventBox();
		eventBox.connect();
		eventBox.waitForConnection();
		// A bad first message from the box also ends waitForConnection, with status
		// BADCOMMUNICATION, and the last response then holds that error text.
		if (eventBox.getStatus() != EventBox.Status.CONNECTED) {
			System.out.println(eventBox.responseManager.getLastResponse().getErrStr());
			eventBox.disconnect();
			return;
		}
		eventBox.sendButton(EventBox.ButtonCode.ALL);

		eventBox.responseManager.waitForButton();
		Response response = eventBox.responseManager.getLastResponse();
		System.out.println("code " + response.getCode() + ", text " + response.getStr() + ", value " + response.getVal()
				+ ", time " + response.getTime() + " s, " + response.getVal_1us() + " us");
		eventBox.disconnect();
	}
}

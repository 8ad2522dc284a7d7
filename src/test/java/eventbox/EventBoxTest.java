/*
 * Tests EventBox against a fake device: a helper opens the device side on port 3000 while
 * connect() waits, then the test writes event text to it and reads command frames from it. Results
 * are checked through responseManager, where a good handshake stores an Info response first, so
 * later events start at index 1. The @After method closes both ends, so the next test can listen
 * on the port again.
 */
package eventbox;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

import eventbox.EventBox.ButtonCode;
import eventbox.EventBox.I2C_MODE;
import eventbox.EventBox.ReceiveCodes;
import eventbox.EventBox.ResponseManager;
import eventbox.EventBox.Status;

public class EventBoxTest {
	/**
	 * Bounds every test, including the busy-wait loops below, so a missing event fails the test
	 * instead of hanging it.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(10);

	EventBox eventBox;
	/**
	 * Written by the helper's device thread and read by the test thread after join().
	 */
	Socket box; // the test's side of the connection: it plays the EventBox device

	// starts eventBox.connect() and connects the box to it, then the box says firstMessage
	void connect(EventBox eventBox, String firstMessage) throws Exception {
		this.eventBox = eventBox;
		// Reset so that the retry loop runs again when a test reconnects with the same fields.
		box = null;
		Thread device = new Thread(() -> {
			while (box == null) {
				try {
					// Fails until connect() is listening, so the thread keeps retrying until the
					// socket opens.
					box = new Socket("localhost", 3000);
				} catch (IOException ex) {
					Thread.yield();
				}
			}
		});
		device.start();
		eventBox.connect();
		// After join, box is set, so send() below has a socket to write to.
		device.join();
		send(firstMessage);
	}

	void send(String message) throws IOException {
		box.getOutputStream().write(message.getBytes());
		box.getOutputStream().flush();
	}

	void waitForResponses(int count) throws InterruptedException {
		// Polls with 1 ms sleeps; the class Timeout ends it if the count is never reached.
		while (eventBox.responseManager.getResponseCount() < count)
			Thread.sleep(1);
	}

	@After
	public void disconnect() throws Exception {
		// eventBox is still null in the RoundTrip test, and box is null when no device ever
		// connected.
		if (eventBox != null)
			eventBox.disconnect();
		if (box != null)
			box.close();
	}

	@Test
	public void connectsWhenTheBoxSaysHostConnected() throws Exception {
		connect(new EventBox(), "#256_RCV-HostConnected");
		eventBox.waitForConnection();
		assertEquals(Status.CONNECTED, eventBox.getStatus());
		Response info = eventBox.responseManager.getLastResponse();
		assertEquals(ReceiveCodes.Info, info.getCode());
		// The Info text carries the connection time that EventBox stored.
		assertEquals("Connected: " + eventBox.timeConnection, info.getStr());
	}

	@Test
	public void disconnectClosesTheConnectionAndConnectWorksAgain() throws Exception {
		connect(new EventBox(), "#256_RCV-HostConnected");
		eventBox.waitForConnection();
		eventBox.disconnect();
		assertEquals(Status.DISCONNECTED, eventBox.getStatus());
		// -1 is end of stream, so the host closed its side and sent nothing more.
		assertEquals(-1, box.getInputStream().read());
		box.close();
		// The same EventBox must listen and accept again after disconnect.
		connect(eventBox, "#256_RCV-HostConnected");
		eventBox.waitForConnection();
		assertEquals(Status.CONNECTED, eventBox.getStatus());
	}

	@Test
	public void eachSendWritesOneFrame() throws Exception {
		connect(new EventBox(), "#256_RCV-HostConnected");
		eventBox.waitForConnection();
		eventBox.sendInit();
		eventBox.sendButton(ButtonCode.BUTTON3);
		eventBox.sendButton(EnumSet.of(ButtonCode.BUTTON1, ButtonCode.BUTTON5));
		eventBox.sendWav();
		eventBox.sendScreen();
		eventBox.sendTimer(70000);
		eventBox.sendMonitor();
		eventBox.sendVersion();
		eventBox.sendUnknown();
		eventBox.sendButtonOff();
		eventBox.sendWavOff();
		eventBox.sendScreenOff();
		eventBox.sendTimerOff();
		eventBox.sendParPort(0x55);
		eventBox.sendParDirect(0xAA);
		eventBox.sendParPortOff();
		eventBox.sendI2CInit(I2C_MODE.Continuously);
		eventBox.sendI2C_AD_OneShot();
		eventBox.sendI2C_AD_Continuously();
		eventBox.sendI2C_AD_FS();
		// One row per send above, in the same order: the unsigned-short opcode and then the int
		// option that follow each '#', which makes 7 bytes per frame.
		int[][] frames = { { 1, 0 }, { 2, 4 }, { 2, 17 }, { 4, 0 }, { 8, 0 }, { 16, 70000 }, { 32, 0 },
				{ 8192, 0 }, { 0x1234, 0x4567 }, { 128, 0 }, { 256, 0 }, { 512, 0 }, { 1024, 0 },
				{ 64, 0x55 }, { 4096, 0xAA }, { 2048, 0 },
				{ 16384, 1 }, { 16640, 0 }, { 17152, 0 }, { 16896, 0 } };
		DataInputStream in = new DataInputStream(box.getInputStream());
		for (int[] frame : frames) {
			assertEquals('#', in.readByte());
			assertEquals(frame[0], in.readUnsignedShort());
			assertEquals(frame[1], in.readInt());
		}
	}

	@Test
	public void eventsInOnePacketBecomeResponses() throws Exception {
		connect(new EventBox(), "#256_RCV-HostConnected");
		eventBox.waitForConnection();
		long before = System.nanoTime();
		// Two events in one write must be split into two responses, so with Info the count reaches
		// 3.
		send("#1_Button1_1000#256_Timer_5");
		waitForResponses(3);
		Response button = eventBox.responseManager.getResponse(1);
		assertEquals(ReceiveCodes.Button1RCV, button.getCode());
		assertEquals("Button1", button.getStr());
		assertEquals(1000, button.getVal());
		// 1000 ticks are expected to read as 3200 us and 0.0032 s, which is 3.2 us per tick.
		assertEquals(0.0032, button.getTime(), 1e-12);
		assertEquals(3200.0, button.getVal_1us(), 1e-9);
		assertTrue(button.getSystemTime() >= before && button.getSystemTime() <= System.nanoTime());
		assertEquals(ReceiveCodes.TimerRCV, eventBox.responseManager.getResponse(2).getCode());
	}

	@Test
	public void responseManagerKeepsAndWaitsForEvents() throws Exception {
		connect(new EventBox(), "#256_RCV-HostConnected");
		eventBox.waitForConnection();
		ResponseManager manager = eventBox.responseManager;
		// Without this, waitForResponse could return at once for data left over from the
		// handshake.
		manager.clearDataWaiting();
		send("#2_Button2_10");
		manager.waitForResponse();
		// The Info response plus the Button2 event.
		assertEquals(2, manager.getResponseCount());
		manager.waitForButton();
		send("#64_Screen_20");
		manager.waitForScreen();
		send("#128_Timeout_30");
		manager.waitForTimeout();
		send("#32_Wav_40");
		manager.waitForWav();
		send("#256_Timer_50");
		manager.waitForTimer();
		assertEquals(6, manager.getResponseCount());
		assertEquals(ReceiveCodes.Button2RCV, manager.getResponse(1).getCode());
		assertEquals(50, manager.getLastResponse().getVal());
		// Only indexes 0 to 5 exist, so index 6 gives null instead of an exception.
		assertNull(manager.getResponse(6));
		manager.clear();
		assertEquals(0, manager.getResponseCount());
		assertNull(manager.getLastResponse());
	}

	@Test
	public void externalListenerGetsEveryResponse() throws Exception {
		List<Response> responses = new CopyOnWriteArrayList<Response>();
		EventBox external = new EventBox(EventBox.CallBackStyle.EXTERNAL);
		external.registerResponseListener(responses::add);
		connect(external, "#256_RCV-HostConnected");
		external.waitForConnection();
		send("#4_Button3_7");
		while (responses.size() < 2)
			Thread.sleep(1);
		assertEquals(ReceiveCodes.Info, responses.get(0).getCode());
		assertEquals(ReceiveCodes.Button3RCV, responses.get(1).getCode());
		// With the EXTERNAL style, responses reach only the listener, and the manager keeps none.
		assertEquals(0, external.responseManager.getResponseCount());
	}

	@Test
	public void roundTripGivesStatisticsOnceFull() {
		RoundTrip roundTrip = new RoundTrip(3);
		roundTrip.add(2);
		roundTrip.add(7);
		assertFalse(roundTrip.isFinished());
		roundTrip.add(3);
		assertTrue(roundTrip.isFinished());
		assertEquals(2, roundTrip.minimum, 0);
		assertEquals(7, roundTrip.maximum, 0);
		// (2 + 7 + 3) / 3 = 4; the statistics are filled only once the third value arrives.
		assertEquals(4, roundTrip.average, 0);
		roundTrip.clear();
		roundTrip.add(5);
		assertFalse(roundTrip.isFinished());
	}

	@Test
	public void connectFailsWhenNoBoxComesWithinTheTimeout() {
		eventBox = new EventBox();
		// No device thread runs, so connect must time out within the class's 10 s timeout.
		RuntimeException ex = assertThrows(RuntimeException.class, eventBox::connect);
		assertTrue(ex.getMessage().startsWith("Server:\nSocket timeout"));
	}

	@Test
	public void badFirstMessageLeavesTheBoxUnconnectedAndNothingIsSent() throws Exception {
		connect(new EventBox(), "#1_Button1_5");
		eventBox.waitForConnection();
		assertEquals(Status.BADCOMMUNICATION, eventBox.getStatus());
		Response error = eventBox.responseManager.getLastResponse();
		assertEquals(ReceiveCodes.ErrorRCV, error.getCode());
		assertEquals("Bad communication", error.getErrStr());
		eventBox.sendInit();
		eventBox.sendButton(ButtonCode.BUTTON1);
		eventBox.sendParPort(1);
		eventBox.sendI2C_AD_OneShot();
		eventBox.disconnect();
		// Any frame written by the sends above would make this read return '#' instead of -1.
		assertEquals(-1, box.getInputStream().read());
	}

	@Test
	public void eventThatDoesNotParseBecomesErrorResponse() throws Exception {
		connect(new EventBox(), "#256_RCV-HostConnected");
		eventBox.waitForConnection();
		// Only two fields follow '#', so reading the third field fails, and the exception message
		// becomes the error text.
		send("#1_Button1");
		waitForResponses(2);
		Response error = eventBox.responseManager.getLastResponse();
		assertEquals(ReceiveCodes.ErrorRCV, error.getCode());
		assertEquals("Index 2 out of bounds for length 2", error.getErrStr());
	}
}

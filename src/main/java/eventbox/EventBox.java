/*
 * Drives a device link: connect() builds a Server, attaches a ClientCallbackOutput that parses
 * each incoming text message, and then polls until the server reports a connection. The shared
 * status field steers both sides: incoming messages move it from STARTCONNECTION to CONNECTED or
 * BADCOMMUNICATION, and each send method transmits a 7-byte Command only while it is CONNECTED.
 * Parsed messages become Response objects handed to one registered IResponse listener, by default
 * the inner ResponseManager, which stores them in a list that callers poll with its wait methods.
 */
package eventbox;

import edrun.engine.Timing;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventBox {
	
	//records type of callback
	public enum CallBackStyle
	{
		INTERNAL,
		EXTERNAL;
	}
	
	public enum Status {
		DISCONNECTED, // initial state and after disconnect()
		CONNECTED,	//after the host connected reply
		TIMEOUT,
		BADCOMMUNICATION,	//after an unexpected reply while connecting
		STARTCONNECTION;	//from connect() until the host reply arrives
	}

	
	//start the EventBox in an internal or external callback mode
	public EventBox() {
		this(CallBackStyle.INTERNAL);
	}
	
	public EventBox(CallBackStyle callBackStyle)
	{
		this.timing = new Timing();
		
		if(callBackStyle == CallBackStyle.INTERNAL)
		{
			// Field initializers, including responseManager, run before this constructor body even
			// though they are declared further down, so the listener registered here is not null.
			this.registerResponseListener(responseManager);
		}
		
	}

	Timing timing = new Timing();
	Status status = Status.DISCONNECTED;
	
	public Status getStatus() {
		return status;
	}
	
	/**
	 * regUnit is computed once when the class loads, so assigning a new regMultFor1us later
	 * changes Response.getVal_1us but not regUnit or RegToTime.
	 */
	public static double regMultFor1us = 3.2;
	public static double regUnit = regMultFor1us*1e-6;
	public long timeConnection;
	
	// ***** Server
	Server server;

	// ***** Setup and Connect Functions
	public void connect() throws Exception {
		// Status is set before the server starts so that the first incoming message is handled by
		// the STARTCONNECTION branch.
		status = Status.STARTCONNECTION;
		server = new Server(3000, 2000);
		new ClientCallbackOutput(server);
		server.startServer();
		// Polls every 1 ms with no time limit until the server's connected flag turns true.
		while(server.connected  == false)
			Thread.sleep(1);
		// sendInit transmits only if the host reply has already moved status to CONNECTED;
		// otherwise it sends nothing.
		sendInit();
	}
	
	Thread.UncaughtExceptionHandler threadEx = new Thread.UncaughtExceptionHandler() {
	    public void uncaughtException(Thread thread, Throwable ex) {
	    	
	    }
	};


	/**
	 * Stops the server only if connect() created one; status becomes DISCONNECTED either way, so
	 * later messages land in the default error branch.
	 */
	public void disconnect() throws Exception {
		if(server != null) {
			server.stopServer();
		}
		status = Status.DISCONNECTED;
	}
	
	/**
	 * Only one listener is held; registering replaces the previous one, including the internal
	 * responseManager.
	 */
	public void registerResponseListener(IResponse listener) {
		responseListener = listener;
	}
	public void unregisterResponseListener() {
		responseListener = null;
	}

	
	IResponse responseListener;

	
	/**
	 * Receives raw text from the server and turns it into Responses according to the current
	 * status.
	 */
	class ClientCallbackOutput implements IClientCallback {
		Server server;
		/**
		 * Collects one tab-separated line per parsed operation.
		 */
		List<String> incoming = new ArrayList<String>();

		ClientCallbackOutput(Server server) {
			this.server = server;
			server.registerCallback(this);
		}

		public void performCallback(String message) throws Exception {
			Timing.stop();
			try {
				switch (status) {
					case CONNECTED:
						try {
							// For example "#1_x_5#2_y_6" splits into "", "1_x_5" and "2_y_6"; the
							// empty piece before the leading '#' is skipped by starting at 1,
							// while a message with no '#' is one piece and is parsed from index 0.
							String[] operations = message.split("#");
							int start = 1;
							if (operations.length == 1) {
								start = 0;
							}
							for (int i = start; i < operations.length; i++) {
								// Each operation must read code_text_value: parts[0] is looked up
								// in ReceiveCodes, parts[1] becomes the response string and
								// parts[2] must parse as an int.
								String[] parts = operations[i].split("_");
								ReceiveCodes r = ReceiveCodes.valueOfLabel(parts[0]);
								incoming.add("Connect: \t" + r.toString() + "\t"
										+ parts[1] + "\t" + parts[2]);
	
								if(responseListener != null)
	
									responseListener.getResponse(new Response(
											Integer.valueOf(parts[0]),
											r,
											parts[1],
											Integer.valueOf(parts[2]),
											"")
									);
								else
									throw new Exception("EventBox:\nCallback not set.");
							}
						} 
						catch (Exception ex) {
							// A non-numeric field, fewer than three parts or an unknown code (r is
							// null) ends the loop here: operations already delivered stay
							// delivered, the rest of the message is dropped, and one ErrorRCV
							// response carries the exception message.
							if(responseListener != null)
								responseListener.getResponse(new Response(ReceiveCodes.ErrorRCV.value, ReceiveCodes.ErrorRCV,
									"ERROR", 0, ex.getMessage()));
							else
								throw new Exception("EventBox:\nCallback not set.");
						}
						break;
					case STARTCONNECTION:
	
						// Only a reply beginning with this exact text completes the handshake;
						// anything else while connecting marks the link BADCOMMUNICATION.
						if (message.startsWith("#256_RCV-HostConnected")) {
							timeConnection = Timing.getTimeStamp();
							if(responseListener != null)
								responseListener.getResponse(new Response(
									ReceiveCodes.Info.value,
									ReceiveCodes.Info,
									"Connected: " + timeConnection, 
									0, 
									"Connected"));
							else
								throw new Exception("EventBox:\nCallback not set.");
							// The listener gets the Info response before status changes, so a
							// listener reading getStatus inside getResponse still sees
							// STARTCONNECTION.
							status = Status.CONNECTED;
						} else {
							if(responseListener != null)
								responseListener.getResponse(new Response(ReceiveCodes.ErrorRCV.value, 
								ReceiveCodes.ErrorRCV, 
								"ERROR", 
								0, 
								"Bad communication"));
							else
								throw new Exception("EventBox:\nCallback not set.");
							status = Status.BADCOMMUNICATION;
						}
						break;
					// DISCONNECTED, TIMEOUT and BADCOMMUNICATION all end here: the message is not
					// parsed and an ErrorRCV with an empty error string is reported.
					default:
						if(responseListener != null)
								responseListener.getResponse(new Response(ReceiveCodes.ErrorRCV.value,
								ReceiveCodes.ErrorRCV,
								"ERROR",
								0,
								""));
								else
									throw new Exception("EventBox:\nCallback not set.");
	
						break;
				}
			} catch (Exception ex) {
				throw ex;
			}
		}
	}
	
	/**
	 * Returns once the handshake has either succeeded or failed; it polls every 1 ms with no
	 * timeout, so it keeps waiting while status stays STARTCONNECTION or DISCONNECTED.
	 */
	public void waitForConnection() throws InterruptedException 
	{
		while(getStatus() != Status.CONNECTED && getStatus() != Status.BADCOMMUNICATION)
			Thread.sleep(1);
	}

	

	/**
	 * For example a register value of 1000 gives 1000 * 3.2e-6 = 0.0032.
	 */
	public static double RegToTime(int reg) {
		return reg * regUnit;
	}

	// ***** I2C and AD
	public enum I2C_MODE {
		OneShot(0),
		Continuously(1);

		private int value;

		public int getCode() {
			return this.value;
		}

		I2C_MODE(int value) {
			this.value = value;
		}
	}

	/**
	 * Like the other send methods: when status is not CONNECTED nothing is sent and no error is
	 * raised, and exceptions from building or sending are rethrown unchanged (sendTimer alone
	 * replaces them).
	 */
	public void sendI2CInit(I2C_MODE mode) throws Exception {
		try {
			if (status == Status.CONNECTED) {
				Server.SendMessage(new Command(
						(short) SendCodes.I2CINIT.getCode(), mode.getCode()).buf);
			}

		} catch (Exception ex) {
			throw ex;
		}
	}

	public void sendI2C_AD_OneShot() throws Exception {
		try {
			if (status == Status.CONNECTED) {
				Server.SendMessage(new Command(
						(short) SendCodes.I2CADONESHOT.getCode(), 0).buf);
			}

		} catch (Exception ex) {
			throw ex;
		}
	}

	public void sendI2C_AD_Continuously() throws Exception {
		try {
			if (status == Status.CONNECTED) {
				Server.SendMessage(new Command((short) SendCodes.I2CADCONTINUOUS
						.getCode(), 0).buf);
			}

		} catch (Exception ex) {
			throw ex;
		}
	}

	public void sendI2C_AD_FS() throws Exception {
		try {
			if (status == Status.CONNECTED) {
				Server.SendMessage(new Command((short)SendCodes.I2CADFS.getCode(), 0).buf);
			}

		} catch (Exception ex) {
			throw ex;
		}
	}

	public void sendVersion() throws Exception {
		try {
			if (status == Status.CONNECTED) {
				Server.SendMessage(new Command((short)SendCodes.VERSION.getCode(), 0).buf);
			}

		} catch (Exception ex) {
			throw ex;
		}
	}

	public void sendButton(ButtonCode buttonNum) throws Exception {
		try {
			if (status == Status.CONNECTED) {
				Server.SendMessage(new Command((short)SendCodes.BUTTON.getCode(), buttonNum.getValue()).buf);
			}

		} catch (Exception ex) {
			throw ex;
		}
	}


	
	public void sendButton(Set<ButtonCode> buttonNumSet) throws Exception {
		try {
			if (status == Status.CONNECTED) {
				int buttonNum = 0;
				for( ButtonCode bc : buttonNumSet)
				{
					// Button values are distinct powers of two and a Set holds each at most once,
					// so the sum equals a bit mask: {BUTTON1, BUTTON3} gives 1 + 4 = 5, ALL gives
					// 31, and an empty set gives 0.
					buttonNum += bc.getValue();
				}
				Server.SendMessage(new Command((short)SendCodes.BUTTON.getCode(), buttonNum).buf);
			}
		} catch (Exception ex) {
			throw ex;
		}

	}

	public void sendWav() throws Exception {
		try {
			if (status == Status.CONNECTED) {
				Server.SendMessage(new Command((short)SendCodes.WAV.getCode(), 0).buf);
			}

		} catch (Exception ex) {
			throw ex;
		}
	}

	public void sendScreen() throws Exception {
		try {
			if (status == Status.CONNECTED) {
				Server.SendMessage(new Command((short)SendCodes.SCREEN.getCode(), 0).buf);
			}

		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * timerValue goes big-endian into the four option bytes; any failure, including one from the
	 * send itself, is replaced by a "Wrong timer value" exception and the original cause is lost.
	 */
	public void sendTimer(int timerValue) throws Exception {
		try {
			if (status == Status.CONNECTED) {
				Server.SendMessage(new Command((short)SendCodes.TIMER.getCode(), timerValue).buf);
			}

		} catch (Exception ex) {
			throw new Exception("Wrong timer value");
		}
	}

	public void sendMonitor() throws Exception {
		try {
			if (status == Status.CONNECTED) {
				Server.SendMessage(new Command((short)SendCodes.MONITOR.getCode(), 0).buf);			
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	public void sendParPort(int num) throws Exception {
		try {
			if (status == Status.CONNECTED) {
				Server.SendMessage(new Command((short)SendCodes.PARPORT.getCode(), num).buf);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	public void sendParDirect(int num) throws Exception {
		try {
			if (status == Status.CONNECTED) {
				Server.SendMessage(new Command((short)SendCodes.PARDIR.getCode(), num).buf);			
			}
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	public void sendButtonOff() throws Exception {
		try {
			if (status == Status.CONNECTED) {
				Server.SendMessage(new Command((short)SendCodes.DISBUT.getCode(), 0).buf);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	public void sendWavOff() throws Exception {
		try {
			if (status == Status.CONNECTED) {
				Server.SendMessage(new Command((short)SendCodes.DISWAV.getCode(), 0).buf);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	public void sendTimerOff() throws Exception {
		try {
			if (status == Status.CONNECTED) {
				Server.SendMessage(new Command((short)SendCodes.DISTIMER.getCode(), 0).buf);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	public void sendScreenOff() throws Exception {
		try {
			if (status == Status.CONNECTED) {
				Server.SendMessage(new Command((short)SendCodes.DISSCR.getCode(), 0).buf);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	public void sendParPortOff() throws Exception {
		try {
			if (status == Status.CONNECTED) {
				Server.SendMessage(new Command((short)SendCodes.DISPAR.getCode(), 0).buf);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	public void sendInit() throws Exception {
		try {
			if (status == Status.CONNECTED) {
				Server.SendMessage(new Command((short)SendCodes.INIT.getCode(), 0).buf);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}
	
	public void sendUnknown() throws Exception {
		try {
			if (status == Status.CONNECTED) {
				Server.SendMessage(new Command((short)0x1234, 0x4567).buf);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	public ResponseManager responseManager = new ResponseManager();

	/**
	 * Stores every response in arrival order; nothing is removed except by clear(), so the list
	 * grows for the life of the connection.
	 */
	public class ResponseManager implements IResponse {
		boolean callBackBusy = false;
		boolean dataWaiting = false; // flags that new data is ready

		List<Response> responseList = new ArrayList<Response>();

		public void clear() {
			this.responseList.clear();
			this.dataWaiting = false;
		}

		public int getResponseCount() {
			return this.responseList.size();
		}

		/**
		 * An index past the end gives null; a negative index is passed to the list unchecked and
		 * throws IndexOutOfBoundsException.
		 */
		public Response getResponse(int index) {
			if (index < responseList.size())
				return responseList.get(index);

			return null;
		}

		public Response getLastResponse() {
			if (responseList.size() > 0)
				return responseList.get(responseList.size() - 1);

			return null;
		}

		/**
		 * dataWaiting stays true after this returns; call clearDataWaiting or clear before waiting
		 * again, or the next call returns at once.
		 */
		public void waitForResponse() throws InterruptedException {
			while (dataWaiting == false)
				Thread.sleep(1);
		}

		/**
		 * Only the most recent response is checked, every 1 ms: if a button response is already
		 * last it returns immediately, and if another response follows it between polls it is
		 * missed, so clear the list first.
		 */
		public void waitForButton() throws InterruptedException {
			Response response;
			boolean found = false;

			while (found == false) {
				response = getLastResponse();
				if (response != null) {
					switch (response.getCode()) {
					case ButtonAllRCV:
					case Button1RCV:
					case Button2RCV:
					case Button3RCV:
					case Button4RCV:
					case Button5RCV:
						found = true;
						break;
					}
				}
				Thread.sleep(1);
			}
		}

		/**
		 * Same last-response polling as waitForButton, matching only ScreenRCV, with no timeout.
		 */
		public void waitForScreen() throws InterruptedException {
			Response response;
			boolean found = false;

			while (found == false) {
				response = getLastResponse();
				if (response != null)
					if (response.getCode() == ReceiveCodes.ScreenRCV)
						found = true;

				Thread.sleep(1);
			}
		}

		public void waitForTimeout() throws InterruptedException {
			Response response;
			boolean found = false;

			while (found == false) {
				response = getLastResponse();
				if (response != null)
					if (response.getCode() == ReceiveCodes.TimeoutRCV)
						found = true;

				Thread.sleep(1);
			}
		}

		public void waitForWav() throws InterruptedException {
			Response response;
			boolean found = false;

			while (found == false) {
				response = getLastResponse();
				if (response != null)
					if (response.getCode() == ReceiveCodes.WavRCV)
						found = true;

				Thread.sleep(1);
			}
		}

		public void waitForTimer() throws InterruptedException {
			Response response;
			boolean found = false;

			while (found == false) {
				response = getLastResponse();
				if (response != null)
					if (response.getCode() == ReceiveCodes.TimerRCV)
						found = true;

				Thread.sleep(1);
			}
		}

		public void clearDataWaiting() {
			dataWaiting = false;
		}

		/**
		 * Called with each response ClientCallbackOutput builds, including locally made ErrorRCV
		 * and Info ones.
		 */
		public void getResponse(Response response) {
			dataWaiting = true;
			responseList.add(response);
		}
	}

	
	public interface IResponse
	{
		public void getResponse(Response response);
	}

	
	
	/**
	 * Values for Command's two opcode bytes; all fit the short cast used by the send methods (the
	 * largest is 17152), and only the first fourteen are single bits.
	 */
	public enum SendCodes
	{
		INIT				(1),
		BUTTON				(2),
		WAV					(4),
		SCREEN				(8),
		TIMER				(16),
		MONITOR				(32),
		PARPORT				(64),
		DISBUT				(128),
		DISWAV				(256),
		DISSCR				(512),
		DISTIMER			(1024),
		DISPAR				(2048),
		PARDIR				(4096),
		VERSION				(8192),
		I2CINIT				(16384),
		I2CADONESHOT		(16640),
		I2CADFS				(16896),
		I2CADCONTINUOUS		(17152);
		
		private int value;

		public int getCode() {
			return this.value;
		}

		SendCodes(int value) {
			this.value = value;
		}
	}
	
	public enum ReceiveCodes
	{
		ButtonAllRCV	(0),
		Button1RCV		(1),
		Button2RCV		(2),
		Button3RCV		(4),
		Button4RCV		(8),
		Button5RCV		(16),
		WavRCV			(32),
		ScreenRCV		(64),
		TimeoutRCV		(128),
		TimerRCV		(256),
		VersionRCV		(512),
		I2CADRCV		(1024),
		ErrorRCV		(32768),
		Info			(65536);
		
		public int value;
		
		private final static Map<Integer, ReceiveCodes> BY_INT = new HashMap<Integer, ReceiveCodes>();
		
		ReceiveCodes(int value) {
			this.value = value;
		}
		
		static {
		   // Runs after all constants exist, filling the lookup used to turn the first field of
		   // each incoming operation into a code.
		   for(ReceiveCodes rc : values()) {
		       BY_INT.put(rc.value, rc);
		   }
		}
		
		/**
		 * Unknown values give null.
		 */
		public static ReceiveCodes valueOfLabel(int value) {
		   return BY_INT.get(value);
		}
		
		/**
		 * Non-numeric text throws NumberFormatException; unknown numbers give null.
		 */
		public static ReceiveCodes valueOfLabel(String value) {
		   return BY_INT.get(Integer.valueOf(value));
		}
	}

	public enum ButtonCode {
		BUTTON1		(1),
		BUTTON2		(2),
		BUTTON3		(4),
		BUTTON4		(8),
		BUTTON5		(16);
		
		
		public int value;
		public int getValue()
		{
			return this.value;
		}
		/**
		 * Ready-made sets for sendButton(Set): ALL sends 31 and NONE sends 0.
		 */
		public static final EnumSet<ButtonCode> ALL = EnumSet.allOf(ButtonCode.class);
		public static final EnumSet<ButtonCode> NONE = EnumSet.noneOf(ButtonCode.class);
	
		ButtonCode(int value)
		{
			this.value = value;
		}
	}

}

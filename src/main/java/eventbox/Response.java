/*
 * Holds one parsed device reply: raw opcode, code, text, integer value and error text, plus a
 * Timing timestamp taken at construction.
 */
package eventbox;

import edrun.engine.Timing;

public class Response {

	private int opcode; // raw opcode value

	private EventBox.ReceiveCodes code;
	private String str;
	private int val;
	private double val_1us;
	private String errStr;
	private long systemTime;
	public int getOpcode() {
		return opcode;
	}

	public EventBox.ReceiveCodes getCode() {
		return code;
	}

	public String getStr() {
		return str;
	}

	public int getVal() {
		return val;
	}

	/**
	 * Scales the stored value by regMultFor1us read at call time, so val 10 gives 32.0, whereas
	 * getTime gives 10 * regUnit = 3.2e-5.
	 */
	public double getVal_1us() {
		return EventBox.regMultFor1us * val_1us;
	}

	public String getErrStr() {
		return errStr;
	}

	public double getTime() {
		return EventBox.RegToTime(val);
	}
	

	
	public long getSystemTime() {
		return systemTime;
	}

	
	
	public Response(int opcode, EventBox.ReceiveCodes code, String str, int val,
			String errStr) {
		super();
		this.systemTime = Timing.getTimeStamp();
		
		this.opcode = opcode;
		this.code = code;
		this.str = str;
		this.val = val;
		this.val_1us = val;
		this.errStr = errStr;
	}
}

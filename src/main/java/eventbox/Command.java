package eventbox;

/**
 * Builds the 7-byte frame '#', 2-byte opcode, 4-byte option, all big-endian.
 */
class Command {
	//SEND
	//['#'] [2 Byte opcode] [4 Byte option]
	/*
		opcode values:
		;device commands
		_INIT	,1
		_BUT	,2
		_WAV	,4
		_SCR	,8
		_TIMER	,16
		_MONITOR ,32
		_PAR	,64
		_DISBUT	,128
		_DISWAV	,256
		_DISSCR	,512
		_DISTIMER, 1024
		_DISPAR ,2048
		_PARDIR ,4096
		_VERSION, 8192

		;I2C commands
		_I2CINIT,16384
		_I2CAD_ONESHOT,16640
		_I2CAD_FS,16896
		_I2CAD_CONTINUOUS,17152
	 */
	/*
		Button values:
		1 button 1
		2 button 2
		4 button 3
		8 button 4
		16 button 5
	 */
	short opcode;
	int option;
	public byte[] buf;
	public Command(short opcode, int option) {
		this.opcode = opcode;
		this.option = option;
		buf = new byte[7];
		buf[0] = (byte)'#';

		// Opcode high byte first; for example I2CADONESHOT 16640 (0x4100) becomes 0x41, 0x00.
		buf[1] = (byte)((opcode & 0xFF00) >> 8);
		buf[2] = (byte)((opcode & 0xFF));

		if(option == 0) {
			buf[3] = 0;
			buf[4] = 0;
			buf[5] = 0;
			buf[6] = 0;
		}
		else {
			// The zero branch writes the same bytes this branch would for 0.
			buf[3] = (byte)((option & 0xFF000000) >> 24);
			buf[4] = (byte)((option & 0xFF0000) >> 16);
			buf[5] = (byte)((option & 0xFF00) >> 8);
			buf[6] = (byte)((option & 0xFF));
		}
	}
}

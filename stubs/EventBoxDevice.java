// A plain stand-in for the EventBox device (the response box hardware), which can't be had here.
// Run as: java stubs/EventBoxDevice.java [host] [port]   (default localhost 3000)
// It connects to the host once it listens, says #256_RCV-HostConnected, prints each 7-byte
// command frame it gets, and sends each line typed on its input to the host as one event message.
// It has no replies of its own: the person at its input plays the box's events.

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

public class EventBoxDevice {
	public static void main(String[] args) throws Exception {
		String host = args.length > 0 ? args[0] : "localhost";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 3000;

		Socket socket = null;
		while (socket == null) {
			try {
				socket = new Socket(host, port);
			} catch (IOException ex) {
				Thread.sleep(200);
			}
		}
		System.out.println("EventBoxDevice: connected to " + host + ":" + port);

		DataInputStream in = new DataInputStream(socket.getInputStream());
		Thread frames = new Thread(() -> {
			try {
				while (true) {
					in.readByte(); // '#'
					System.out.println("frame: opcode " + in.readUnsignedShort() + " option " + in.readInt());
				}
			} catch (IOException ex) {
				System.out.println("EventBoxDevice: connection closed");
				System.exit(0);
			}
		});
		frames.start();

		OutputStream out = socket.getOutputStream();
		out.write("#256_RCV-HostConnected".getBytes());
		out.flush();

		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null) {
			out.write(line.getBytes());
			out.flush();
		}
		socket.close();
	}
}

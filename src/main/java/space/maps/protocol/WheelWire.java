/*
 * Reads and writes wheel settings as a fixed binary record, in the same order both ways: magic,
 * enabled flag, double and long timings, then one int per action slot.
 */
package space.maps.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Binary wire format for the wheel settings. */
public final class WheelWire {
	public static final int MAGIC = 0x534D4B32; // SMK2
	public static final int ACTION = 2;
	public static final int READY = 1;

	public static final String SOCKET = "space_maps_wheel_v4";
	public static final String OWN_SOCKET = SOCKET + "_own";

	public static final class Config {
		public boolean enabled;
		public int doubleMs = 600;
		public int longMs = 700;
		/**
		 * The array length, nine, fixes how many action ints are read and written.
		 */
		public final int[] actions = new int[9];
	}

	public static Config read (DataInputStream in) throws IOException {
		if (in.readInt() != MAGIC)
			throw new IOException("version");
		Config c = new Config();
		c.enabled = in.readBoolean();
		c.doubleMs = in.readInt();
		c.longMs = in.readInt();
		// Rejects double timing outside 300 to 1000 and long timing outside 400 to 2000, each
		// bound inclusive.
		if (c.doubleMs < 300 || c.doubleMs > 1000 || c.longMs < 400 || c.longMs > 2000)
			throw new IOException("timing");
		for (int i = 0; i < c.actions.length; ++i) {
			c.actions[i] = in.readInt();
			if (c.actions[i] < 0 || c.actions[i] > 3)
				throw new IOException("action");
		}
		return c;
	}

	public static void write (DataOutputStream out, Config c) throws IOException {
		out.writeInt(MAGIC);
		out.writeBoolean(c.enabled);
		out.writeInt(c.doubleMs);
		out.writeInt(c.longMs);
		for (int a: c.actions)
			out.writeInt(a);
		// Flushed so the whole record is pushed out to the underlying stream.
		out.flush();
	}
}

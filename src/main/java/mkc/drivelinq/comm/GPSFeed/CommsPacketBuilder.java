package mkc.drivelinq.comm.GPSFeed;

import android.util.Log;

import mkc.drivelinq.comm.GPSFeed.Packet.CommsPacket;
import mkc.drivelinq.config.GPSFeedConfig;

/**
 * Turns a CommsPacket into the datagram for the GPS feed host: STX 0x01, the RawGenerate bytes
 * escaped, ETX 0x04. Every 0x01, 0x04 and 0x10 between STX and ETX goes out as 0x10, b|0x80, so
 * the receiver can split on raw 0x01/0x04 and keep the byte after 0x10 with its top bit cleared.
 */
public class CommsPacketBuilder {

	private static final byte PKT_STX = 0x01;
	private static final byte PKT_ETX = 0x04;
	private static final byte PKT_DLE = 0x10;

	/**
	 * Set in the high byte of Flags, next to the default bit 0x8000, on every packet built while
	 * the meter runs. ACK and NAK packets are echoes and are left as they are.
	 */
	private static final int FLAGS_METER_ON = 0x1000;

	private GPSFeedConfig hCfg = null;
	private volatile boolean bMeterOn = false;

	public CommsPacketBuilder(GPSFeedCommsProc proc, GPSFeedConfig cfg) {
		hCfg = cfg;
		bMeterOn = proc.bMtrState;
	}

	/**
	 * Meter state carried by the packets built from now on.
	 */
	public void MeterState(boolean state) {
		bMeterOn = state;
	}

	/**
	 * Builds the framed bytes, or returns null when nothing can be sent: the HoneyBadger format
	 * is not this one, and a packet with no position source cannot make its GPS block.
	 */
	public byte[] BuildPacket(CommsPacket Pkt) {
		if (hCfg.HBadgerEnabled) {
			Log.w("GPSFeed", "HoneyBadger packet format not supported, packet not sent");
			return null;
		}

		if (!Pkt.ACKPacket() && !Pkt.NAKPacket()) {
			if (bMeterOn)
				Pkt.Flags |= FLAGS_METER_ON;
			else
				Pkt.Flags &= ~FLAGS_METER_ON;
		}

		char[] Raw;
		try {
			Raw = Pkt.RawGenerate();
		} catch (RuntimeException e) {
			// No GPS fix and no Android location yet, a missing id, or an oversized body.
			Log.e("GPSFeed", "Packet not built: " + e);
			return null;
		}

		byte[] Frame = new byte[Raw.length * 2 + 2];
		int Len = 0;

		Frame[Len++] = PKT_STX;
		for (char c : Raw) {
			byte b = (byte) (c & 0xFF);
			if (b == PKT_STX || b == PKT_ETX || b == PKT_DLE) {
				Frame[Len++] = PKT_DLE;
				Frame[Len++] = (byte) (b | 0x80);
			} else {
				Frame[Len++] = b;
			}
		}
		Frame[Len++] = PKT_ETX;

		byte[] Out = new byte[Len];
		System.arraycopy(Frame, 0, Out, 0, Len);
		return Out;
	}

	/**
	 * Escapes ETX (0x03) and DLE (0x10) inside a field as 0x10, b+0x80 and returns the number of
	 * chars written: {0x41, 0x03} writes 0x41 0x10 0x83 and returns 3.
	 */
	public static int FieldDleStuff(char[] destination, int start, char[] source)
	{
		int c = 0;
		for (int i = 0; i < source.length; i++) {
			if (source[i] == 0x03 || source[i] == 0x10) {
				destination[start + c] = 0x10;
				destination[start + ++c] = (char) (source[i] + 0x80 & 0xFF);
			} else {
				destination[start + c] = source[i];
			}
			c++;
		}
		return c;
	}
}

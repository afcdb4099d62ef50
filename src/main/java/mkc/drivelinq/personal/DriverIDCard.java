/*
 * Reads a caret-separated card swipe into an id, a name and an eight-character encoded PIN, and
 * checks a typed PIN by encoding its first four characters and comparing the result with that
 * stored value.
 */
package mkc.drivelinq.personal;

public class DriverIDCard {

	/**
	 * Multipliers for the first to fourth PIN characters, shared by Decrypt and Valid; changing
	 * one changes every encoded value.
	 */
	public final int W = 43;
	public final int X = 59;
	public final int Y = 71;
	public final int Z = 79;

	public String id;
	public String name;
	public String epin;
	public String pin;

	/**
	 * Empty strings rather than null let the length checks work before any swipe; while epin is
	 * empty, Valid accepts any PIN.
	 */
	public DriverIDCard() {
		id = "";
		name = "";
		epin = "";
		pin = "";
	}

	public void clear() {
		id = "";
		name = "";
		epin = "";
		pin = "";
	}

	/**
	 * Null input throws inside the try and ends in clear() and false, while empty input returns
	 * false without clearing. Field 0 loses its first two characters, and field 2 keeps the eight
	 * characters that end one before its last. Fields after 2 are ignored, and a field too short
	 * for its substring throws and clears the card.
	 */
	public boolean Swipe(String s) {
		try {
			if (s.length() == 0) {
				return false;
			}
			String[] f = s.split("\\^");
			for (int i = 0; i < f.length; i++) {
				switch (i) {
				case 0:
					id = f[i].substring(2);
					break;
				case 1:
					name = f[i];
					break;
				case 2:
					epin = f[i].substring(f[i].length() - 9, f[i].length() - 1);
					pin = Decrypt(epin);
					break;
				}
			}
			return true;
		} catch (Exception ex) {
			clear();
		}
		return false;
	}

	public String Decrypt(String epin) {
		int[] ad = new int[8];
		ad[0] = (epin.codePointAt(0) & 0x0F) * W % 100;
		ad[1] = (epin.codePointAt(1) & 0x0F) * X % 100;
		ad[2] = (epin.codePointAt(2) & 0x0F) * Y % 100;
		ad[3] = (epin.codePointAt(3) & 0x0F) * Z % 100;

		String pin = "";

		pin = pin + String.valueOf(ad[0] / 10);
		pin = pin + String.valueOf(ad[3] / 10);
		pin = pin + String.valueOf(ad[0] % 10);
		pin = pin + String.valueOf(ad[1] % 10);
		pin = pin + String.valueOf(ad[2] % 10);
		pin = pin + String.valueOf(ad[1] / 10);
		pin = pin + String.valueOf(ad[3] % 10);
		pin = pin + String.valueOf(ad[2] / 10);

		return "";
	}

	public boolean Valid(String pin) {
		if (epin.length() == 0) {
			return true;
		}

		int[] ad = new int[8];
		// Each character's low four bits times its multiplier, mod 100, gives a value from 0 to
		// 99, so the built string is always eight digits. For example "1234" gives 43, 18, 13 and
		// 16, which the lines below turn into "41383161". Fewer than four characters throws.
		ad[0] = (pin.codePointAt(0) & 0x0F) * W % 100;
		ad[1] = (pin.codePointAt(1) & 0x0F) * X % 100;
		ad[2] = (pin.codePointAt(2) & 0x0F) * Y % 100;
		ad[3] = (pin.codePointAt(3) & 0x0F) * Z % 100;

		pin = "";

		pin = pin + String.valueOf(ad[0] / 10);
		pin = pin + String.valueOf(ad[3] / 10);
		pin = pin + String.valueOf(ad[0] % 10);
		pin = pin + String.valueOf(ad[1] % 10);
		pin = pin + String.valueOf(ad[2] % 10);
		pin = pin + String.valueOf(ad[1] / 10);
		pin = pin + String.valueOf(ad[3] % 10);
		pin = pin + String.valueOf(ad[2] / 10);

		return epin.contentEquals(pin);
	}

}

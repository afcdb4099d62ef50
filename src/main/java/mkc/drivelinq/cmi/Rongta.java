package mkc.drivelinq.cmi;

/**
 * Rongta mobile receipt printer. It takes ESC/POS, so it is driven exactly as the Epson
 * printers are, on 58 mm paper.
 */
public class Rongta extends Epson {
	static final int PRINT_WIDTH		= 32;

	public Rongta(CMI c) {
		super(c, PRINT_WIDTH);
	}
}

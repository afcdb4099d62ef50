package mkc.drivelinq.cmi;

/**
 * Mobile Pro Plus receipt printer. It takes ESC/POS, so it is driven exactly as the Epson
 * printers are, on 58 mm paper.
 */
public class Fti extends Epson {
	static final int PRINT_WIDTH		= 32;

	public Fti(CMI c) {
		super(c, PRINT_WIDTH);
	}
}

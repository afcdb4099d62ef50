package mkc.drivelinq.peripherals.config;

/**
 * A barcode scan's result: the code's text and the name of its format (e.g. "QR_CODE").
 */
public class IntentResult {
	private final String contents;
	private final String formatName;

	IntentResult(String contents, String formatName) {
		this.contents = contents;
		this.formatName = formatName;
	}

	public String getContents() {
		return contents;
	}

	public String getFormatName() {
		return formatName;
	}
}

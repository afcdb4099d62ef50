/*
 * Checks a typed numeric PIN against a value derived from two seed constants and today's date,
 * keeping a match in bEPinSet until EPINClear. On a match it posts action 1 when getDriverID() is
 * 0, else shows the home screen.
 */
package mkc.drivelinq;

import android.text.format.Time;
import android.util.Log;

public class EPIN {
	private web mParent=null;
	private static final int EPIN_SEED_1         = 1135;
	private static final int EPIN_SEED_2         = 1099;
	
	private boolean bEPinSet = false;
	
	/**
	 * @param web type
	 */
	public EPIN(web web) {
		mParent=web; 
	}

	public boolean EPINEntered() {
		return bEPinSet;
	}
	
	public void EPINClear() {
		bEPinSet = false;
	}

	public boolean EPINCheck(String EPinVal) {
		// A null value leaves the flag as it was; text that is not an integer clears it.
		if (EPinVal != null ) {
			int iEPinVal;
			try { iEPinVal = Integer.parseInt(EPinVal); } catch (NumberFormatException e) { bEPinSet = false; return bEPinSet; }
			int ePin_Calc = EPin_Calculation();
			if ( iEPinVal == ePin_Calc ) {

				bEPinSet = true;
				if (mParent.st.getDriverID()== 0 ) {	// Allow driver to enter data for the Driver Settings (also need it anyways) 
					Log.d("ePIN"," Val:" + iEPinVal + " Force the Driver Id form to be filled out");
					mParent.postAction(1,500);	
				} else {
					Log.d("ePIN"," Val:" + iEPinVal + " Driver Id: " +  mParent.st.getDriverID() + " show Home");
					mParent.showHome();
				}
				
				
			}
			else {
				//Allow them to enter again - pause a little first ?
				bEPinSet = false; 
			}
		}
		return bEPinSet;
	}

	private int EPin_Calculation() {
		Time now = new Time(); now.setToNow();  // Current time
		int ePin = 0;
		// Integer math runs left to right; for 15 January 2024: 1135*1099=1247365, /24=51973, *1,
		// /15=3464, then %10000 keeps 3464.
		ePin = EPIN_SEED_1 * EPIN_SEED_2 / (now.year % 100 ) * (now.month+1) / now.monthDay;
		if ( ePin < 0 ) { ePin = ePin * -1; }
		return ePin % 10000;

	}


}

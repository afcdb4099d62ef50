/*
 * Drives a Bluetooth card reader over a serial-port-profile link. The constructor builds the SDK
 * handler, the settings helper and the Bluetooth receiver. connect then opens the device whose
 * address is saved in the "Peripherals" preferences. Reader callbacks drive the rest: an inserted
 * chip card starts an EMV read on a worker thread, and a swiped card is packed into a
 * CMI_SWIPE_DATA and handed to the parent on the UI thread. The search loops share the volatile
 * isSearch flag. Connection state is mirrored into the parent's reader colour, and a disconnect
 * after a successful connect closes the link and restarts the receiver.
 */
package com.lorrerex;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.symevan.MessageHandler;
import com.symevan.Settings;
import com.symevan.emv.EMVApp;
import com.symevan.emv.EMVCapk;
import com.symevan.emv.EMVConstants;
import com.symevan.emv.EMVListener;
import com.symevan.emv.EMVParam;
import com.symevan.emv.EMVResponse;
import com.symevan.emv.EMVRevoc;
import com.symevan.enums.CardDetected;
import com.symevan.enums.PinPadEvent;
import com.symevan.helper.M1Helper;
import com.symevan.spp.BTReceiver;
import com.symevan.spp.SppHandler;
import com.symevan.spp.SppListener;
import com.zcs.sdk.emv.EmvApp;
import com.zcs.sdk.emv.EmvCapk;
import com.zcs.sdk.emv.EmvHandler;
import com.zcs.sdk.emv.EmvTermParam;
import com.zcs.sdk.emv.EmvTransParam;
import com.zcs.sdk.emv.OnEmvListenerImp;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import mkc.drivelinq.peripherals.CMI_SWIPE_DATA;
import mkc.drivelinq.web;

/**
 * Implements SppListener so that both the SppHandler and the BTReceiver report connection,
 * discovery, card and PIN pad events back to this one instance.
 */
public class zcs01 implements SppListener {

	/**
	 * Log tag for every Log call in the class, including those made through sendMessage.
	 */
	public static final String TAG = "reader.zcs01";

	private MessageHandler _msg;
	private BTReceiver _receiver;
	/**
	 * Serial link and first EMV kernel to the reader. The connect, EMV, swipe and PIN pad paths
	 * all share it, and close destroys it.
	 */
	private SppHandler _handler;
	/**
	 * Command helper built on _handler. It issues the chip and contactless resets, the serial
	 * number and version queries, the M1 commands and the name change.
	 */
	private Settings _settings;
	private Handler _ui;
	private web mParent;
	
	/**
	 * These reader fields keep their defaults until connect copies the saved values over them.
	 */
	public int ReaderType = reader.READER_TYPE_NONE;
    public String ReaderDevice = "";
    public String ReaderPort = "";
    public long ReaderPortId = 0;
    public int ReaderChannel = 1;
    /**
     * Filled by onConnected from the reader's version reply.
     */
    public String Version = "";
    /**
     * Starts false, so onParseData stays silent unless something sets this flag.
     */
    boolean logFlag = false;
    /**
     * Set by onConnected and cleared by onDisconnect. As a result, each successful connect allows
     * exactly one reconnect, and a disconnect with no connect before it only logs.
     */
    boolean reconnFlag = false;
    /**
     * Turns the saved port address into a BluetoothDevice in connect.
     */
    private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();




	/**
	 * The two contactless slot modes that searchNFCCard alternates between.
	 */
	static final int NFC_CARD_A = Settings.SLOT_RF; //射频卡A模式
	static final int NFC_CARD_B = Settings.SLOT_RF_B; //射频卡B模式


    /**
     * Volatile so that a cancelSearchCard call on one thread is seen by a search loop running on a
     * worker thread at its next check.
     */
    volatile boolean isSearch = true;
    /**
     * Singleton from the com.zcs.sdk kernel, stored by icEmv2 and nfc. getEmvData reads it, so
     * getEmvData needs one of those two to have run first.
     */
    EmvHandler emvHandler;
    /**
     * Mode tried on the next contactless reset. Each search resets it to A and flips it after
     * every miss.
     */
    int nfcCardType = NFC_CARD_A;
    /**
     * Tag list handed to packageTlvList by getEmvData after a successful contactless transaction.
     */
    int[] tags = new int[]{0x9F26, 0x9F27, 0x9F10, 0x9F37,
            0x9F36, 0x95, 0x9A, 0x9C, 0x9F02, 0x5F2A, 0x82, 0x9F1A,
            0x9F03, 0x9F33, 0x9F34, 0x9F35, 0x9F1E, 0x84, 0x9F09,
            0x9F41, 0x9F63, 0x5F24};
	TextView tv;

	/**
	 * Builds the whole SDK stack immediately, so the receiver is already registered and started
	 * when the constructor returns.
	 */
	public zcs01(web refobj){
		mParent = refobj;
		initSdk();
	}

	private void initSdk() {
		// _handler must exist before Settings is built on it and before either listener is added
		// to it.
		_handler = new SppHandler(mParent);
		_settings = new Settings(_handler);
		_msg = new MessageHandler(tv);
		
		// Handler(Looper) fails on a null looper, and Looper.myLooper returns null on a thread
		// without one, so this object must be constructed on a looper thread.
		_ui = new Handler(Looper.myLooper());
		_handler.setShowAPDU(true);
		_handler.setBlueTooth(true);
		_handler.setDebug(true);
		// Registers this instance for the SppListener callbacks implemented below.
		_handler.addSppListener(this);
		
		// add custom emv listener
		_handler.addEMVListener(new EMVListener() {

			@Override
			public boolean onReadData() {
				return true;
			}

			@Override
			public void onConfirmData() {
			}

			@Override
			public EMVResponse onSubmitData() {
				sendMessage("Submitting data to bank......");
				return null;
			}

			@Override
			public String onReadPin(int PINMode1, int Counter2) {
				return "4315";
			}

			@Override
			public void onReversalData() {
			}

			// Returning index 0 selects the first candidate application whatever the list holds.
			// The loop visits each entry without acting on it.
			@Override
			public int onSelectApp(List list) {
				for (Object o : list) {
				}

				return 0;//select app index
			}
		});
		
		// Registered and started here, unregistered in close. connectDevice stops it before
		// opening a link, and reconnect starts it again.
		_receiver = new BTReceiver(mParent);
		_receiver.addSppListener(this);
		_receiver.registerReceiver();
		_receiver.setNeedsPin(true); // device need to input pin
		_receiver.start();
	}


	/**
	 * Reads the saved reader from private preferences and tries a connection only when a type
	 * other than none is saved. The public fields are updated after the attempt, whatever its
	 * outcome.
	 */
	public void connect(){
		SharedPreferences sp = mParent.getSharedPreferences("Peripherals", Context.MODE_PRIVATE);
        // The type is stored as a long and narrowed to int here.
        int reader_type = (int)sp.getLong("ReaderType", reader.READER_TYPE_NONE);
        String reader_dev = sp.getString("ReaderDevice", "");
        String reader_port = sp.getString("ReaderPort", "");
        long reader_portId = sp.getLong("ReaderPortId", 0);

        if (reader_type != reader.READER_TYPE_NONE) {
         		// getRemoteDevice throws IllegalArgumentException for anything that is not a valid
         		// Bluetooth address. An empty or malformed saved port therefore ends connect with
         		// that exception, before the fields below are assigned.
         		BluetoothDevice device = mAdapter.getRemoteDevice(reader_port);
         		if( device != null) this.connectDevice(device);
        }
        // These are assigned only after connectDevice returns, so during the attempt the fields
        // still hold their previous values.
        this.ReaderType = reader_type;
        this.ReaderDevice = reader_dev;
        this.ReaderPort = reader_port;
        this.ReaderPortId = reader_portId;
         
	}
	
	/**
	 * Only onDisconnect calls this, and only once per successful connection. It closes the dead
	 * link and restarts the receiver so that the reader can be found again.
	 */
	private void reconnect(){
		_handler.close();
		_receiver.start();
		mParent.runOnUiThread(new Runnable() { public void run(){
         	}});
	}
	
	/**
	 * Stops the receiver, then opens the link. If the receiver is stopped and the connect fails,
	 * it stays stopped here.
	 */
	private void connectDevice(BluetoothDevice device){
		
		_receiver.stop();
		if (_handler.connect(device)){
			
			// The serial number request runs one second after a successful connect, on a Handler
			// bound to the calling thread's looper. That thread therefore needs a looper.
			new Handler().postDelayed( new Runnable() { public void run(){
				_settings.writeGetSN();
			}}, 1000);
		} 
	}
	
	/**
	 * Runs emv on a fresh thread so that the card-inserted callback returns at once. Each
	 * insertion starts its own thread.
	 */
	void icEmv() {
		new Thread(new Runnable() {
			public void run() {
				emv();
			}
		}).start();
	}

    /**
     * Contact transaction through the com.zcs.sdk EmvHandler instead of the SppHandler kernel. It
     * resets the chip, initialises the transaction and terminal parameters, runs emvTrans and, on
     * result 0, logs the masked PAN and expiry.
     */
    void icEmv2() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
					File file = new File(EmvTermParam.emvParamFilePath);
					file.exists();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only a null reply or a reply exactly equal to "ff 3f" ends the attempt here.
                // searchICCard rejects any reply that starts with "ff 3f".
                String ret = _settings.icReset();
				if (ret == null || ret.equals("ff 3f")) {
					sendMessage("IC reset error..");
					return;
				}

                emvHandler = EmvHandler.getInstance();

                EmvTransParam emvTransParam = new EmvTransParam();
                // Kernel type 0 is set for this contact path, while nfc sets 1.
                emvTransParam.setTransKernalType((byte) 0);
                emvTransParam.setTransType((byte) 0);
                // The transaction parameters are pushed before kernelInit on this path. nfc goes
                // straight to kernelInit.
                emvHandler.transParamInit(emvTransParam);
                EmvTermParam emvTermParam = new EmvTermParam();
                emvHandler.kernelInit(emvTermParam);
                // Output buffers of 1, 6 and 1 bytes that emvTrans fills in.
                byte[] outBuf = new byte[1];
                byte[] useTermAIPFlg = new byte[6];
                byte[] pinLen = new byte[1];
                OnEmvListenerImp listener = new OnEmvListenerImp() {
                    @Override
                    public byte[] onExchangeApdu(byte[] sendData) {
                        return null;
                    }
                };
                // Result 0 is treated as success; any other value ends the thread without output.
                int transResult = emvHandler.emvTrans(emvTransParam, listener, outBuf,useTermAIPFlg, pinLen);
                if (transResult == 0) {
                    String[] track2 = new String[1];
                    String[] pan = new String[1];
                    emvHandler.getTrack2AndPAN(track2, pan);

                    int index = 0;
                    // The expiry is read as the four characters after the first "D" or, failing
                    // that, the first "=". For example, "1234567890123456D2512101" has its "D" at
                    // index 16, so the expiry is "2512". With neither separator present, index
                    // stays 0 and the first four characters are taken. Fewer than four characters
                    // after the separator makes substring throw.
                    if (track2[0].contains("D")) {
                        index = track2[0].indexOf("D") + 1;
                    } else if (track2[0].contains("=")) {
                        index = track2[0].indexOf("=") + 1;
                    }
                    String exp = track2[0].substring(index, index + 4);

					// The PAN keeps at most its last four characters, and the expiry is fully
					// masked with visible set to 0.
					sendMessage("cardmun:"+maskCardData(pan[0], 4));
					sendMessage("exp:"+maskCardData(exp, 0));
                }
            }
        }).start();
    }

	/**
	 * Contactless transaction on a worker thread. It blocks until a card answers, then runs
	 * emvTrans with kernel type 1, packs the tag list and logs the masked PAN and expiry.
	 */
	void nfc() {
		new Thread(new Runnable() {
			public void run() {
				try {
					File file = new File(EmvTermParam.emvParamFilePath);
					file.exists();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A timeout of 0 disables the deadline, so this waits until a card answers or
				// cancelSearchCard clears isSearch.
				if (!searchNFCCard(0)) {
					return;
				}

				emvHandler = EmvHandler.getInstance();

				EmvTransParam emvTransParam = new EmvTransParam();
				emvTransParam.setTransKernalType((byte) 1);
				emvTransParam.setTransType((byte) 0);

				EmvTermParam emvTermParam = new EmvTermParam();
				emvHandler.kernelInit(emvTermParam);
				byte[] outBuf = new byte[1];
				byte[] useTermAIPFlg = new byte[6];
				byte[] pinLen = new byte[1];

				OnEmvListenerImp listener = new OnEmvListenerImp() {
					@Override
					public byte[] onExchangeApdu(byte[] sendData) {
						return null;
					}
				};
				int transResult = emvHandler.emvTrans(emvTransParam, listener, outBuf,
						useTermAIPFlg, pinLen);
				if (transResult == 0) {
					String[] track2 = new String[1];
					String[] pan = new String[1];
					emvHandler.getTrack2AndPAN(track2, pan);
					// Runs only after a successful transaction, when emvHandler is known to be
					// set.
					getEmvData();
					
					int index = 0;
					if (track2[0].contains("D")) {
						index = track2[0].indexOf("D") + 1;
					} else if (track2[0].contains("=")) {
						index = track2[0].indexOf("=") + 1;
					}
					String exp = track2[0].substring(index, index + 4);

					sendMessage("cardmun:"+maskCardData(pan[0], 4));
					sendMessage("exp:"+maskCardData(exp, 0));
				}
			}
		}).start();
	}

	/**
	 * 寻IC卡
	 */
	public boolean searchICCard(int timeout) {
		// The flag is cleared and then set again. Both search methods share it, so this is also
		// how one search tells another to stop.
		cancelSearchCard();
		long time = System.currentTimeMillis();
		isSearch = true;

		while (isSearch) {
			long current = System.currentTimeMillis();
			// The timeout is in milliseconds and 0 means no limit. With 5000, the loop returns
			// false on the first pass more than 5000 ms after start. There is no sleep between
			// passes, so resets are sent back to back.
			if (timeout != 0 && (current - time) > timeout) {
				return false;//timeout return false
			}
			String ret = _settings.icReset();
			Log.e(TAG, "Ic reset = " + ret);
			// Any non-null reply that does not begin with "ff 3f" counts as a card. "No card" is
			// logged on every failed pass.
			if (ret != null && !ret.startsWith("ff 3f")) {
				sendMessage("Detect card");
				return true;
			} else {
				sendMessage("No card");
			}
		}
		return false;
	}

	/**
	 * 寻NFC卡（A、B模式交替）
	 */
	public boolean searchNFCCard(final int timeout) {
		// Always starts in mode A so that the alternation sequence is the same on every call.
		cancelSearchCard();
		nfcCardType = NFC_CARD_A;
		long time = System.currentTimeMillis();
		isSearch = true;

		while (isSearch) {
			long current = System.currentTimeMillis();
			if (timeout != 0 && (current - time) > timeout) {
				return false;//timeout return false
			}
			String ret = _settings.reset(nfcCardType);
			Log.e(TAG, "NFC reset = " + ret);
			// A reply counts as a card only if it is non-null, at least six characters long and
			// does not start with "ff 3f". The five-character "ff 3f" fails on length alone.
			if (ret != null && ret.length() >= 6 && !ret.startsWith("ff 3f")) {
				sendMessage("Detect card");
				return true;
			} else {
				// Each miss flips the mode, so the resets go A, B, A, B until a card answers, the
				// deadline passes or the flag is cleared.
				nfcCardType = nfcCardType == NFC_CARD_A ? NFC_CARD_B : NFC_CARD_A;
				sendMessage("No card");

			}
		}
		return false;
	}

	/**
	 * cancel search
	 */
	public void cancelSearchCard() {
		// Only clears the flag. A running loop ends at its next check, after its current reset
		// returns, and then returns false.
		isSearch = false;
	}


	/**
	 * add mastercard CAPK, Note: need to modify according to the actual situation
	 */
	private void loadMasterCardCapks(EmvHandler emvHandler) {
		// A public key is identified by its RID together with its key index, and the kernel looks
		// the key up by that pair when a card names the index.
		EmvCapk emvCapk = new EmvCapk();
		emvCapk.setKeyID((byte) 0x05);
		emvCapk.setRID("A000000004");//set mastercard RID
		emvCapk.setModul("B8048ABC30C90D976336543E3FD7091C8FE4800DF820ED55E7E94813ED00555B573FECA3D84AF6131A651D66CFF4284FB13B635EDD0EE40176D8BF04B7FD1C7BACF9AC7327DFAA8AA72D10DB3B8E70B2DDD811CB4196525EA386ACC33C0D9D4575916469C4E4F53E8E1C912CC618CB22DDE7C3568E90022E6BBA770202E4522A2DD623D180E215BD1D1507FE3DC90CA310D27B3EFCCD8F83DE3052CAD1E48938C68D095AAC91B5F37E28BB49EC7ED597");
		emvCapk.setCheckSum("EBFA0D5D06D8CE702DA3EAE890701D45E274C845");
		emvCapk.setExpDate("20211231");

		emvHandler.addCapk(emvCapk);
	}

	private void loadVisaAIDs(EmvHandler emvHandler) {
		// Three entries follow that differ only in their AID. A new EmvApp is built for each one
		// rather than the previous object being reused.
		EmvApp emvApp = new EmvApp();
		emvApp.setAid("A0000000031010");//set visa aid
		emvApp.setSelFlag((byte) 0x00);
		emvApp.setTargetPer((byte) 0x00);
		emvApp.setMaxTargetPer((byte) 0x00);
		emvApp.setFloorLimit(1000);
		emvApp.setOnLinePINFlag((byte) 0x01);
		emvApp.setThreshold(0);
		emvApp.setTacDefault("0000000000");
		emvApp.setTacDenial("0000000000");
		emvApp.setTacOnline("0000000000");
		emvApp.settDOL("0F9F02065F2A029A039C0195059F3704");
		emvApp.setdDOL("039F3704");
		emvApp.setVersion("008C");
		// Contactless amount limits are given as twelve-digit strings.
		emvApp.setClTransLimit("000000015000");
		emvApp.setClOfflineLimit("000000008000");
		emvApp.setClCVMLimit("000000005000");
		emvApp.setEcTTLVal("000000100000");

		emvHandler.addApp(emvApp);

		emvApp = new EmvApp();
		emvApp.setAid("A0000000032010");
		emvApp.setSelFlag((byte) 0x00);
		emvApp.setTargetPer((byte) 0x00);
		emvApp.setMaxTargetPer((byte) 0x00);
		emvApp.setFloorLimit(1000);
		emvApp.setOnLinePINFlag((byte) 0x01);
		emvApp.setThreshold(0);
		emvApp.setTacDefault("0000000000");
		emvApp.setTacDenial("0000000000");
		emvApp.setTacOnline("0000000000");
		emvApp.settDOL("0F9F02065F2A029A039C0195059F3704");
		emvApp.setdDOL("039F3704");
		emvApp.setVersion("008C");
		emvApp.setClTransLimit("000000015000");
		emvApp.setClOfflineLimit("000000008000");
		emvApp.setClCVMLimit("000000005000");
		emvApp.setEcTTLVal("000000100000");

		emvHandler.addApp(emvApp);

		emvApp = new EmvApp();
		emvApp.setAid("A0000000038010");
		emvApp.setSelFlag((byte) 0x00);
		emvApp.setTargetPer((byte) 0x00);
		emvApp.setMaxTargetPer((byte) 0x00);
		emvApp.setFloorLimit(1000);
		emvApp.setOnLinePINFlag((byte) 0x01);
		emvApp.setThreshold(0);
		emvApp.setTacDefault("0000000000");
		emvApp.setTacDenial("0000000000");
		emvApp.setTacOnline("0000000000");
		emvApp.settDOL("0F9F02065F2A029A039C0195059F3704");
		emvApp.setdDOL("039F3704");
		emvApp.setVersion("008C");
		emvApp.setClTransLimit("000000015000");
		emvApp.setClOfflineLimit("000000008000");
		emvApp.setClCVMLimit("000000005000");
		emvApp.setEcTTLVal("000000100000");

		emvHandler.addApp(emvApp);

	}

	private void getEmvData(){
		// Packs the values of the tags listed in the tags field. The shared emvHandler must
		// already be set.
		emvHandler.packageTlvList(tags);
	}

	private void emv() {
		// Single transaction on the SppHandler kernel. It builds a fresh EMVParam, loads the
		// applications, keys and revocation entries, initialises the kernel, resets the chip, runs
		// the transaction and powers the card off before reading the results out of the handler.
		sendMessage("Reading...");

		EMVParam param = new EMVParam();

		// Slot 0 is the contact slot that this path resets and powers off.
		param.setSlot((byte) 0);
		param.setMerchName("4368696E61");  // merch name
		param.setMerchCateCode("0001");  // merch category code
		param.setMerchId("313233343536373839303132333435"); // merchid
		param.setTermId("3132333435363738");  // 9F1C TID (8 bytes char: "12345678")
		param.setTerminalType((byte) 0x22); // terminal type
		param.setCapability("E0F8C8"); // tag 9F33
		param.setExCapability("F00000A001");  // tag 9F40
		param.setTransCurrExp((byte) 0x02);  // tag 5F36
		param.setCountryCode("0840");  // 9F1A USA 0x0840
		param.setTransCurrCode("0840");  // 5F2A USD 0x0840
		param.setTransType((byte) 0x00);  // 9C
		param.setTermIFDSn("3838383838383838");  // tag 9F1E IFD serial number
		param.setAuthAmnt(8000000); // 9F02
		param.setOtherAmnt(0); // 9F03
		Date date = new Date();
		// Date and time are both formatted from the one Date object, so they describe the same
		// instant in the default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
		param.setTransDate(dateFormat.format(date));  // 9A trans date
		param.setTransTime(timeFormat.format(date));  // 9F21 trans time
		// The loaders only fill param, so all of them must run before kernelInit hands param to
		// the handler.
		loadMasterCardAIDs(param);
		loadMasterCardCapks(param);
		loadMasterCardRevocs(param);
		loadVisaAIDs(param);  //加载维萨AID参数
		loadVisaCapks(param);  //加载维萨CAPK
		loadVisaRevocs(param);  //加载维萨证书黑名单
		loadChinaAIDs(param);
        
        // The kernel takes every application, key and revocation entry from param at this point.
        _handler.kernelInit(param);
        
        String ret = _handler.icReset();
		// Only a null reply or the exact "ff 3f" reply counts as a failed reset here.
		if (ret == null || ret.equals("ff 3f")) {
			sendMessage("IC reset error..");
			return;
		}

		// The card is powered off right after process. The getters below read values the handler
		// kept from the transaction.
		_handler.process();
        _handler.icOff();
        
        Log.e(TAG, ""+_handler.getTLVData(149)+"   "+_handler.getTLVData(143)+"  "+_handler.getTLVData(155));

		sendMessage("----------------IC卡-----------------");
		sendMessage("IC卡序列号:" + _handler.getIcSeq());
		// The PAN keeps at most four trailing characters, and track 2 is fully masked.
		sendMessage("PAN:" + maskCardData(_handler.getIcPan(), 4));
		sendMessage("2磁道:" + maskCardData(_handler.getICTrack2Data(), 0));
		sendMessage("IC卡第55域:" + _handler.getField55());

        _handler.getTLVData(90);
        _handler.getTLVData(24356);
        _handler.getTLVData(24352);
	}
	
	// 加载银联
	private void loadChinaAIDs(EMVParam param) {
		// One entry, set up like the other EMVParam loaders except that its version is "0096"
		// instead of "008C".
		EMVApp emvApp = new EMVApp();
		emvApp.setAppName("");
		emvApp.setAID("A0000003330101");
		// PART_MATCH is the SDK's partial selection flag, used by every EMVParam loader here.
		emvApp.setSelFlag(EMVConstants.PART_MATCH);
		emvApp.setPriority((byte) 0x00);
		emvApp.setTargetPer((byte) 0x00);
		emvApp.setMaxTargetPer((byte) 0x00);
		emvApp.setFloorLimitCheck((byte) 0x01);
		emvApp.setFloorLimit(2000);
		emvApp.setThreshold(0);
		emvApp.setTACDenial("0000000000");
		emvApp.setTACOnline("0000001000");
		emvApp.setTACDefault("0000000000");
		emvApp.setAcquierId("000000123456");
		emvApp.setDDOL("039F3704");
		emvApp.setTDOL("0F9F02065F2A029A039C0195059F3704");
		emvApp.setVersion("0096");

		param.addApp(emvApp);
	}
	
	//加载维萨AID参数
	private void loadVisaAIDs(EMVParam param) {
		//维萨借记
		EMVApp emvApp = new EMVApp();
		// Three entries follow that differ only in their AID. The rest matches the other EMVParam
		// loaders, including a floor limit of 2000 and a nonzero online action code.
		emvApp.setAppName("");
		emvApp.setAID("A0000000031010");
		emvApp.setSelFlag(EMVConstants.PART_MATCH);
		emvApp.setPriority((byte) 0x00);
		emvApp.setTargetPer((byte) 0x00);
		emvApp.setMaxTargetPer((byte) 0x00);
		emvApp.setFloorLimitCheck((byte) 0x01);
		emvApp.setFloorLimit(2000);
		emvApp.setThreshold(0);
		emvApp.setTACDenial("0000000000");
		emvApp.setTACOnline("0000001000");
		emvApp.setTACDefault("0000000000");
		emvApp.setAcquierId("000000123456");
		emvApp.setDDOL("039F3704");
		emvApp.setTDOL("0F9F02065F2A029A039C0195059F3704");
		emvApp.setVersion("008C");

		param.addApp(emvApp);
		//维萨贷记
		emvApp = new EMVApp();
		emvApp.setAppName("");
		emvApp.setAID("A0000000032010");
		emvApp.setSelFlag(EMVConstants.PART_MATCH);
		emvApp.setPriority((byte) 0x00);
		emvApp.setTargetPer((byte) 0x00);
		emvApp.setMaxTargetPer((byte) 0x00);
		emvApp.setFloorLimitCheck((byte) 0x01);
		emvApp.setFloorLimit(2000);
		emvApp.setThreshold(0);
		emvApp.setTACDenial("0000000000");
		emvApp.setTACOnline("0000001000");
		emvApp.setTACDefault("0000000000");
		emvApp.setAcquierId("000000123456");
		emvApp.setDDOL("039F3704");
		emvApp.setTDOL("0F9F02065F2A029A039C0195059F3704");
		emvApp.setVersion("008C");

		param.addApp(emvApp);
		//维萨电子钱包
		emvApp = new EMVApp();
		emvApp.setAppName("");
		emvApp.setAID("A0000000038010");
		emvApp.setSelFlag(EMVConstants.PART_MATCH);
		emvApp.setPriority((byte) 0x00);
		emvApp.setTargetPer((byte) 0x00);
		emvApp.setMaxTargetPer((byte) 0x00);
		emvApp.setFloorLimitCheck((byte) 0x01);
		emvApp.setFloorLimit(2000);
		emvApp.setThreshold(0);
		emvApp.setTACDenial("0000000000");
		emvApp.setTACOnline("0000001000");
		emvApp.setTACDefault("0000000000");
		emvApp.setAcquierId("000000123456");
		emvApp.setDDOL("039F3704");
		emvApp.setTDOL("0F9F02065F2A029A039C0195059F3704");
		emvApp.setVersion("008C");

		param.addApp(emvApp);
	}
	
	// 加载万事达AID参数
	private void loadMasterCardAIDs(EMVParam param) {
		// Three entries with identical settings apart from the AID, each built as a new EMVApp
		// before addApp.
		EMVApp emvApp = new EMVApp();
		emvApp.setAppName("");
		emvApp.setAID("A0000000041010");
		emvApp.setSelFlag(EMVConstants.PART_MATCH);
		emvApp.setPriority((byte) 0x00);
		emvApp.setTargetPer((byte) 0x00);
		emvApp.setMaxTargetPer((byte) 0x00);
		emvApp.setFloorLimitCheck((byte) 0x01);
		emvApp.setFloorLimit(2000);
		emvApp.setThreshold(0);
		emvApp.setTACDenial("0000000000");
		emvApp.setTACOnline("0000001000");
		emvApp.setTACDefault("0000000000");
		emvApp.setAcquierId("000000123456");
		emvApp.setDDOL("039F3704");
		emvApp.setTDOL("0F9F02065F2A029A039C0195059F3704");
		emvApp.setVersion("008C");

		param.addApp(emvApp);

		emvApp = new EMVApp();
		emvApp.setAppName("");
		emvApp.setAID("A0000000043060");
		emvApp.setSelFlag(EMVConstants.PART_MATCH);
		emvApp.setPriority((byte) 0x00);
		emvApp.setTargetPer((byte) 0x00);
		emvApp.setMaxTargetPer((byte) 0x00);
		emvApp.setFloorLimitCheck((byte) 0x01);
		emvApp.setFloorLimit(2000);
		emvApp.setThreshold(0);
		emvApp.setTACDenial("0000000000");
		emvApp.setTACOnline("0000001000");
		emvApp.setTACDefault("0000000000");
		emvApp.setAcquierId("000000123456");
		emvApp.setDDOL("039F3704");
		emvApp.setTDOL("0F9F02065F2A029A039C0195059F3704");
		emvApp.setVersion("008C");

		param.addApp(emvApp);

		emvApp = new EMVApp();
		emvApp.setAppName("");
		emvApp.setAID("A0000000046000");
		emvApp.setSelFlag(EMVConstants.PART_MATCH);
		emvApp.setPriority((byte) 0x00);
		emvApp.setTargetPer((byte) 0x00);
		emvApp.setMaxTargetPer((byte) 0x00);
		emvApp.setFloorLimitCheck((byte) 0x01);
		emvApp.setFloorLimit(2000);
		emvApp.setThreshold(0);
		emvApp.setTACDenial("0000000000");
		emvApp.setTACOnline("0000001000");
		emvApp.setTACDefault("0000000000");
		emvApp.setAcquierId("000000123456");
		emvApp.setDDOL("039F3704");
		emvApp.setTDOL("0F9F02065F2A029A039C0195059F3704");
		emvApp.setVersion("008C");

		param.addApp(emvApp);
	}
	//加载美国运通AID
	private void loadAmericanExpressAIDs(EMVParam param) {
		// Single-entry loader with the same settings as the others apart from its AID.
		EMVApp emvApp = new EMVApp();
		emvApp.setAppName("");
		emvApp.setAID("A00000002501");
		emvApp.setSelFlag(EMVConstants.PART_MATCH);
		emvApp.setPriority((byte) 0x00);
		emvApp.setTargetPer((byte) 0x00);
		emvApp.setMaxTargetPer((byte) 0x00);
		emvApp.setFloorLimitCheck((byte) 0x01);
		emvApp.setFloorLimit(2000);
		emvApp.setThreshold(0);
		emvApp.setTACDenial("0000000000");
		emvApp.setTACOnline("0000001000");
		emvApp.setTACDefault("0000000000");
		emvApp.setAcquierId("000000123456");
		emvApp.setDDOL("039F3704");
		emvApp.setTDOL("0F9F02065F2A029A039C0195059F3704");
		emvApp.setVersion("008C");

		param.addApp(emvApp);
	}
	
	//加载Interac
	private void loadInteracAIDs(EMVParam param) {
		// Single-entry loader with the same settings as the others apart from its AID.
		EMVApp emvApp = new EMVApp();
		emvApp.setAppName("");
		emvApp.setAID("A0000002771010");
		emvApp.setSelFlag(EMVConstants.PART_MATCH);
		emvApp.setPriority((byte) 0x00);
		emvApp.setTargetPer((byte) 0x00);
		emvApp.setMaxTargetPer((byte) 0x00);
		emvApp.setFloorLimitCheck((byte) 0x01);
		emvApp.setFloorLimit(2000);
		emvApp.setThreshold(0);
		emvApp.setTACDenial("0000000000");
		emvApp.setTACOnline("0000001000");
		emvApp.setTACDefault("0000000000");
		emvApp.setAcquierId("000000123456");
		emvApp.setDDOL("039F3704");
		emvApp.setTDOL("0F9F02065F2A029A039C0195059F3704");
		emvApp.setVersion("008C");

		param.addApp(emvApp);
	}
		
	//加载Discover
	private void loadDiscoverAIDs(EMVParam param) {
		// Single-entry loader with the same settings as the others apart from its AID.
		EMVApp emvApp = new EMVApp();
		emvApp.setAppName("");
		emvApp.setAID("A0000001523010");
		emvApp.setSelFlag(EMVConstants.PART_MATCH);
		emvApp.setPriority((byte) 0x00);
		emvApp.setTargetPer((byte) 0x00);
		emvApp.setMaxTargetPer((byte) 0x00);
		emvApp.setFloorLimitCheck((byte) 0x01);
		emvApp.setFloorLimit(2000);
		emvApp.setThreshold(0);
		emvApp.setTACDenial("0000000000");
		emvApp.setTACOnline("0000001000");
		emvApp.setTACDefault("0000000000");
		emvApp.setAcquierId("000000123456");
		emvApp.setDDOL("039F3704");
		emvApp.setTDOL("0F9F02065F2A029A039C0195059F3704");
		emvApp.setVersion("008C");

		param.addApp(emvApp);
	}

	//加载维萨CAPK
	private void loadVisaCapks(EMVParam param) {
		// Adds seven keys under one RID, with indices 0x01, 0x07, 0x08, 0x09, 0x92, 0x94 and 0x95.
		// Each entry carries the modulus, the exponent "03", an expiry and a checksum, and each
		// gets its own EMVCapk object.
		EMVCapk emvCapk = new EMVCapk();
		emvCapk.setRID("A000000003");
		emvCapk.setKeyID((byte) 0x01);
		emvCapk.setModul(
				"C696034213D7D8546984579D1D0F0EA519CFF8DEFFC429354CF3A871A6F7183F1228DA5C7470C055387100CB935A712C4E2864DF5D64BA93FE7E63E71F25B1E5F5298575EBE1C63AA617706917911DC2A75AC28B251C7EF40F2365912490B939BCA2124A30A28F54402C34AECA331AB67E1E79B285DD5771B5D9FF79EA630B75");
		emvCapk.setExponent("03");
		emvCapk.setExpDate("491231");
		emvCapk.setCheckSum("D34A6A776011C7E7CE3AEC5F03AD2F8CFC5503CC");
		
		param.addCapk(emvCapk);

		emvCapk = new EMVCapk();
		emvCapk.setRID("A000000003");
		emvCapk.setKeyID((byte) 0x07);
		emvCapk.setModul(
				"A89F25A56FA6DA258C8CA8B40427D927B4A1EB4D7EA326BBB12F97DED70AE5E4480FC9C5E8A972177110A1CC318D06D2F8F5C4844aC5FA79A4DC470BB11ED635699C17081B90F1B984F12E92C1C529276D8AF8EC7F28492097D8CD5BECEA16FE4088F6CFAB4A1B42328A1B996F9278B0B7E3311CA5EF856C2F888474B83612A82E4E00D0CD4069A6783140433D50725F");
		emvCapk.setExponent("03");
		emvCapk.setExpDate("491231");
		emvCapk.setCheckSum("B4BC56CC4E88324932CBC643D6898F6FE593B172");
		
		param.addCapk(emvCapk);
		
		emvCapk = new EMVCapk();
		emvCapk.setRID("A000000003");
		emvCapk.setKeyID((byte) 0x08);
		emvCapk.setModul(
				"D9FD6ED75D51D0E30664BD157023EAA1FFA871E4DA65672B863D255E81E137A51DE4F72BCC9E44ACE12127F87E263D3aF9DD9CF35CA4A7B01E907000BA85D24954C2FCA3074825DDD4C0C8F186CB020F683E02F2DEAD3969133F06F7845166ACEB57CA0FC2603445469811D293BFEFBAFAB57631B3DD91E796BF850A25012F1AE38F05AA5C4D6D03B1DC2E568612785938BBC9B3CD3A910C1DA55A5A9218ACE0F7A21287752682F15832A678D6E1ED0B");
		emvCapk.setExponent("03");
		emvCapk.setExpDate("491231");
		emvCapk.setCheckSum("20D213126955DE205ADC2FD2822BD22DE21CF9A8");
		
		param.addCapk(emvCapk);

		emvCapk = new EMVCapk();
		emvCapk.setRID("A000000003");
		emvCapk.setKeyID((byte) 0x09);
		emvCapk.setModul("9D912248DE0A4E39C1A7DDE3F6D2588992C1A4095AFBD1824D1BA74847F2BC4926D2EFD904B4B54954CD189A54C5D1179654F8F9B0D2AB5F0357EB642FEDA95D3912C6576945FAB897E7062CAA44A4AA06B8FE6E3DBA18AF6aE3738E30429EE9BE03427C9D64F695FA8CAB4BFE376853EA34AD1D76BFCAD15908C077FFE6DC5521ECEF5D278A96E26F57359FFAEDA19434B937F1AD999DC5C41EB11935B44C18100E857F431A4A5A6BB65114F174C2D7B59FDF237D6BB1DD0916E644D709DED56481477C75D95CDD68254615F7740EC07F330AC5D67BCD75BF23D28a140826C026DBDE971A37CD3EF9B8DF644AC385010501EFC6509D7A41");
		emvCapk.setExponent("03");
		emvCapk.setExpDate("491231");
		emvCapk.setCheckSum("1FF80A40173F52D7D27E0F26A146A1C8CCB29046");
		
		param.addCapk(emvCapk);

		emvCapk = new EMVCapk();
		emvCapk.setRID("A000000003");
		emvCapk.setKeyID((byte) 0x92);
		emvCapk.setModul(
				"996AF56F569187D09293C14810450ED8EE3357397B18A2458EFAA92DA3B6DF6514EC060195318FD43BE9B8F0CC669E3F844057CBDDF8BDA191BB64473BC8DC9A730DB8F6B4EDE3924186FFD9B8C7735789C23A36BA0B8AF65372EB57EA5D89E7D14E9C7B6B557460F10885DA16AC923F15AF3758F0F03EBD3C5C2C949CBA306DB44E6A2C076C5F67E281D7EF56785DC4D75945E491F01918800A9E2DC66F60080566CE0DAF8D17EAD46AD8E30A247C9F");
		emvCapk.setExponent("03");
		emvCapk.setExpDate("491231");
		emvCapk.setCheckSum("429C954A3859CEF91295F663C963E582ED6EB253");
		
		param.addCapk(emvCapk);

		emvCapk = new EMVCapk();
		emvCapk.setRID("A000000003");
		emvCapk.setKeyID((byte) 0x94);
		emvCapk.setModul(
				"ACD2B12302EE644F3F835ABD1FC7A6F62CCE48FFEC622AA8EF062BEF6FB8BA8BC68BBF6AB5870EED579BC3973E121303D34841A796D6DCBC41DBF9E52C4609795C0CCF7EE86FA1D5CB041071ED2C51D2202F63F1156C58A92D38BC60BDF424E1776E2BC9648078A03B36FB554375FC53D57C73F5160EA59F3AFC5398EC7B67758D65C9BFF7828B6B82D4BE124A416AB7301914311EA462C19F771F31B3B57336000DFF732D3B83DE07052D730354D297BEC72871DCCF0E193F171ABA27EE464C6A97690943D59BDABB2A27EB71CEEBDAFA1176046478FD62FEC452D5CA393296530AA3F41927ADFE434A2DF2AE3054F8840657A26E0FC617");
		emvCapk.setExponent("03");
		emvCapk.setExpDate("491231");
		emvCapk.setCheckSum("C4A3C43CCF87327D136B804160E47D43B60E6E0F");
		
		param.addCapk(emvCapk);
		
		emvCapk = new EMVCapk();
		emvCapk.setRID("A000000003");
		emvCapk.setKeyID((byte) 0x95);
		emvCapk.setModul(
				"BE9E1FA5E9A803852999C4AB432DB28600DCD9DAB76DFAAA47355A0FE37B1508AC6BF38860D3C6C2E5B12A3CAAF2A7005A7241EBAA7771112C74CF9A0634652FBCA0E5980C54A64761EA101A114E0F0B5572ADD57D010B7C9C887E104CA4EE1272DA66D997B9A90B5A6D624AB6C57E73C8F919000EB5F684898EF8C3DBEFB330C62660BED88EA78E909AFF05F6DA627B");
		emvCapk.setExponent("03");
		emvCapk.setExpDate("491231");
		emvCapk.setCheckSum("EE1511CEC71020A9B90443B37B1D5F6E703030F6");
		
		param.addCapk(emvCapk);
	}

	//加载万事达CAPK
	private void loadMasterCardCapks(EMVParam param) {
		// Adds six keys under one RID, with indices 0xFE, 0xF3, 0xF8, 0xFA, 0xEF and 0xF1. Each
		// has the exponent "03" and each is added right after it is built.
		EMVCapk emvCapk = new EMVCapk();
		emvCapk.setRID("A000000004");
		emvCapk.setKeyID((byte) 0xFE);
		emvCapk.setModul(
				"A653EAC1C0F786C8724F737F172997D63D1C3251C44402049B865BAE877D0F398CBFBE8A6035E24AFA086BEFDE9351E54B95708EE672F0968BCD50DCE40F783322B2ABA04EF137EF18ABF03C7DBC5813AEAEF3AA7797BA15DF7D5BA1CBAF7FD520B5A482D8D3FEE105077871113E23A49AF3926554A70FE10ED728CF793B62A1");
		emvCapk.setExponent("03");
		emvCapk.setExpDate("491231");
		emvCapk.setCheckSum("9A295B05FB390EF7923F57618A9FDA2941FC34E0");
		param.addCapk(emvCapk);

		emvCapk = new EMVCapk();
		emvCapk.setRID("A000000004");
		emvCapk.setKeyID((byte)0xF3);
		emvCapk.setModul(
				"98F0C770F23864C2E766DF02D1E833DFF4FFE92D696E1642F0A88C5694C6479D16DB1537BFE29E4FDC6E6E8AFD1B0EB7EA0124723C333179BF19E93F10658B2F776E829E87DAEDA9C94A8B3382199A350C077977C97AFF08FD11310AC950A72C3CA5002EF513FCCC286E646E3C5387535D509514B3B326E1234F9CB48C36DDD44B416D23654034A66F403BA511C5EFA3");
		emvCapk.setExponent("03");
		emvCapk.setExpDate("491231");
		emvCapk.setCheckSum("A69AC7603DAF566E972DEDC2CB433E07E8B01A9A");
		param.addCapk(emvCapk);

		emvCapk = new EMVCapk();
		emvCapk.setRID("A000000004");
		emvCapk.setKeyID((byte)0xF8);
		emvCapk.setModul(
				"A1F5E1C9BD8650BD43AB6EE56B891EF7459C0A24FA84F9127D1A6C79D4930F6DB1852E2510F18B61CD354DB83A356BD190B88AB8DF04284D02A4204A7B6CB7C5551977A9B36379CA3DE1A08E69F301C95CC1C20506959275F41723DD5D2925290579E5A95B0DF6323FC8E9273D6F849198C4996209166D9BFC973C361CC826E1");
		emvCapk.setExponent("03");
		emvCapk.setExpDate("491231");
		emvCapk.setCheckSum("F06ECC6D2AAEBF259B7E755A38D9A9B24E2FF3DD");
		param.addCapk(emvCapk);

		emvCapk = new EMVCapk();
		emvCapk.setRID("A000000004");
		emvCapk.setKeyID((byte)0xFA);
		emvCapk.setModul(
				"A90FCD55AA2D5D9963E35ED0F440177699832F49C6BAB15CDAE5794BE93F934D4462D5D12762E48C38BA83D8445DEAA74195A301A102B2F114EADA0D180EE5E7A5C73E0C4E11F67A43DDAB5D55683B1474CC0627F44B8D3088A492FFAADAD4F42422D0E7013536C3C49AD3D0FAE96459B0F6B1B6056538A3D6D44640F94467B108867DEC40FAAECD740C00E2B7A8852D");
		emvCapk.setExponent("03");
		emvCapk.setExpDate("491231");
		emvCapk.setCheckSum("5BED4068D96EA16D2D77E03D6036FC7A160EA99C");
		param.addCapk(emvCapk);

		emvCapk = new EMVCapk();
		emvCapk.setRID("A000000004");
		emvCapk.setKeyID((byte)0xEF);
		emvCapk.setModul(
				"A191CB87473F29349B5D60A88B3EAEE0973AA6F1A082F358D849FDDFF9C091F899EDA9792CAF09EF28F5D22404B88A2293EEBBC1949C43BEA4D60CFD879A1539544E09E0F09F60F065B2BF2A13ECC705F3D468B9D33AE77AD9D3F19CA40F23DCF5EB7C04DC8F69EBA565B1EBCB4686CD274785530FF6F6E9EE43AA43FDB02CE00DAEC15C7B8FD6A9B394BABA419D3F6DC85E16569BE8E76989688EFEA2DF22FF7D35C043338DEAA982A02B866DE5328519EBBCD6F03CDD686673847F84DB651AB86C28CF1462562C577B853564A290C8556D818531268D25CC98A4CC6A0BDFFFDA2DCCA3A94C998559E307FDDF915006D9A987B07DDAEB3B7DEC40FAAECD740C00E2B7A8852D");
		emvCapk.setExponent("03");
		emvCapk.setExpDate("491231");
		emvCapk.setCheckSum("21766EBB0EE122AFB65D7845B73DB46BAB65427A");
		param.addCapk(emvCapk);

		emvCapk = new EMVCapk();
		emvCapk.setRID("A000000004");
		emvCapk.setKeyID((byte)0xF1);
		emvCapk.setModul(
				"A0DCF4BDE19C3546B4B6F0414D174DDE294AABBB828C5A834D73AAE27C99B0B053A90278007239B6459FF0BBCD7B4B9C6C50AC02CE91368DA1BD21AAEADBC65347337D89B68F5C99A09D05BE02DD1F8C5BA20E2F13FB2A27C41D3F85CAD5CF6668E75851EC66EDBF98851FD4E42C44C1D59F5984703B27D5B9F21B8FA0D93279FBBF69E090642909C9EA27F898959541AA6757F5F624104F6E1D3A9532F2A6E51515AEAD1B43B3D7835088A2FAFA7BE7");
		emvCapk.setExponent("03");
		emvCapk.setExpDate("491231");
		emvCapk.setCheckSum("D8E68DA167AB5A85D8C3D55ECB9B0517A1A5B4BB");
		param.addCapk(emvCapk);
	}

	//加载维萨证书黑名单
	private void loadVisaRevocs(EMVParam param) {
		// One revocation entry, made of the RID, the key index and the certificate serial number.
		// The kernel uses it to reject an issuer certificate carrying that serial under that key.
		EMVRevoc emvRevoc = new EMVRevoc();
		emvRevoc.setUCRID("A000000003");
		emvRevoc.setUCIndex((byte) 0x50);
		emvRevoc.setUCCertSn("024455");
		param.addRecov(emvRevoc);
	}
	//加载万事达证书黑名单
	private void loadMasterCardRevocs(EMVParam param) {
		// One revocation entry for the RID and key index 0xFE.
		EMVRevoc emvRevoc = new EMVRevoc();
		emvRevoc.setUCRID("A000000004");
		emvRevoc.setUCIndex((byte) 0xFE);
		emvRevoc.setUCCertSn("082355");
		param.addRecov(emvRevoc);
	}


	/**
	 * Dispatches on the detection kind. An insert starts the EMV read on its own thread, a removal
	 * is only logged, and a swipe reads every track, fills a CMI_SWIPE_DATA and passes it to the
	 * parent.
	 */
	@Override
	// card detections
	public void onCardDetected(CardDetected card) {

		if (card == CardDetected.INSERTED) {
		 
			sendMessage("Detected IC card inserted...");
			sendMessage("Start IC card read, do not pull out the card...");
			icEmv();
		} else if (card == CardDetected.REMOVED) {
			
			sendMessage("IC card is removed...");
		} else if (card == CardDetected.SWIPED) {
			
			sendMessage("Brush a magnetic stripe card detected...");
			sendMessage("----------------Mag card-----------------");
			
			String magAllData = _handler.getMagAllData();
			sendMessage("MagAllData:" + maskCardData(magAllData, 0));
			
			if (magAllData != null && magAllData.contains("^")) {
			    magAllData.substring(magAllData.indexOf("^") + 1, magAllData.lastIndexOf("^"));
			}

			String magPAN = _handler.getMagPan();
			String magExpDate = _handler.getMagExpDate();
			
			sendMessage("Mag PAN:" + maskCardData(magPAN, 4));
			sendMessage("ExpDate:" + maskCardData(magExpDate, 0));

			// The swipe record gets fixed source and type values and a status per track.
			CMI_SWIPE_DATA readData = new CMI_SWIPE_DATA();
			readData.Source = 4;
			readData.Type = 1;
			readData.Track1 = _handler.getTrack1Data();
			// A track status is 1 only for a non-null, non-empty track. Null and "" both give 0.
			if ((readData.Track1 != null) && (readData.Track1.length() > 0))
				readData.Track1Status = 1;
			else
				readData.Track1Status = 0;
			readData.Track2 = _handler.getTrack2Data();
			if ((readData.Track2 != null) && (readData.Track2.length() > 0))
				readData.Track2Status = 1;
			else
				readData.Track2Status = 0;

            sendMessage("Track1:" + maskCardData(readData.Track1, 0));
            sendMessage("Track2:" + maskCardData(readData.Track2, 0));
			sendMessage("Track3(NOT USED):" + maskCardData(_handler.getTrack3Data(), 0));

			// The parent is updated on its UI thread. setSwipe must come before processSwipeEvent
			// so that the event handler sees the new data.
			mParent.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mParent.p.setSwipe(readData);
					mParent.processSwipeEvent();
				}
			});

		}
	}

	@Override
	public void onParseData(String where) {
		// Logs only when logFlag is set.
		if (logFlag) sendMessage("parseData(16) <== " + where);
	}

	@Override
	public boolean onFindReader(BluetoothDevice device) {	
		mParent.runOnUiThread(new Runnable() { public void run(){ }});
		return false;
	}

	/**
	 * Reads the version from the reader, logs it and arms one reconnect. The parent's
	 * communication colour is set and refreshed on the UI thread.
	 */
	@Override
	public void onConnected() {
		
		Version = _settings.getVersion();
		sendMessage("connect successful...version:"+Version);
		reconnFlag = true;
		mParent.runOnUiThread(new Runnable() { public void run(){
			mParent.p.Reader.CommState = "#88ff88";
			mParent.refresh();
         	}});
	}

	@Override
	public void onDisconnect() {
		
		// If a connect came before, this switches the parent to the disconnected colour and
		// reconnects once. Unlike onConnected, it updates the parent on the calling thread.
		sendMessage("disconnected...");
        if(reconnFlag){
        	reconnFlag = false;
        	
			mParent.p.Reader.CommState = "#ff8888";
			mParent.refresh();
        	reconnect();
        }

	}

	@Override
	public void onPinPad(PinPadEvent event) {
		// Logs only the event and whether a PIN block arrived, never the block itself.
		Log.e(TAG, event.toString());
		if (event == PinPadEvent.ENTER) {
			Log.e(TAG, _handler.getPINBlock() != null ? "PIN block received" : "No PIN block");
		}
	}

	@Override
	public void onStartedDiscovery() {
		sendMessage("Started Discovery.....");
		
	}

	@Override
	public void onFinishedDiscovery() {
		sendMessage("Finished Discovery.....");
	}

	/**
	 * Must be called on a UI thread because it builds and shows a dialog. OK sends the typed name
	 * to the reader on a worker thread and logs the reader's answer; Cancel just dismisses.
	 */
	private void changeBtName() {
		final EditText editText = new EditText(mParent);
		
		new AlertDialog.Builder(mParent).setView(editText).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				final String name = editText.getText().toString();
				new Thread(new Runnable() {
					@Override
					public void run() {
						sendMessage("change device name:  " + _settings.writeBtName(name));

					}
				}).start();

			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}


	/**
	 * M1 card sequence on a worker thread. It resets the M1 slot, reads sectors 0 to 2 with key
	 * type 0A and an all-ff key, checks that key, reads block 0 and powers the slot off. It pauses
	 * 1, 2, 1, 1 and 1 seconds between steps. A null reset reply ends the thread before any
	 * command or the power-off.
	 */
	private void m1Test() {
		sendMessage("Start to read M1 card......");

		new Thread(new Runnable() {
			@Override
			public void run() {
				String rs = _settings.reset(Settings.SLOT_M1);

				Log.d(TAG, "M1 Reset: " + rs);

				if (rs == null) {
					return;
				}

				String cmd = M1Helper.getReadSectorCommand(0, M1Helper.PWD_TYPE_0A, "ff ff ff ff ff ff");
				// send command to read sector 0, password with "ffffffffffff"
				// type 0x0A password

				Log.d(TAG, "Read sector 0");
				sendMessage("Read sector 0");
				String data = _settings.getDataWithCipherCode(cmd);
				Log.d(TAG, "Response: " + data);
				// Sector 0 passes on any non-null reply longer than 48 characters, with the spaces
				// counted.
				if (data == null || data.startsWith("ff3f") || data.length() <= 48) {
					sendMessage("Read unsuccessfully!");
				} else {
					sendMessage("Read successfully!");
				}

				try {
                    Thread.sleep(1000);
                } catch (Exception e) {

                }

				// send command to read sector 1, password with "ffffffffffff"
				// type 0x0A password
				cmd = M1Helper.getReadSectorCommand(1, M1Helper.PWD_TYPE_0A, "ff ff ff ff ff ff");
				Log.d(TAG, "Read sector 1");
				sendMessage("Read sector 1");
				data = _settings.getDataWithCipherCode(cmd);
				Log.d(TAG, "Response: " + data);
				// Sectors 1 and 2 must return exactly 96 hex digits once spaces are removed. That
				// is three 16-byte blocks at 32 hex digits each.
				if (data == null || data.startsWith("ff3f")
						|| data.replace(" ", "").length() != 32 * 3) {
					sendMessage("Read unsuccessfully!");
				} else {
					sendMessage("Read successfully!");
				}

				try {
                    Thread.sleep(2000);
                } catch (Exception e) {

                }
				
				// send command to read sector 2, password with "ffffffffffff"
				// type 0x0A password
				cmd = M1Helper.getReadSectorCommand(2, M1Helper.PWD_TYPE_0A, "ff ff ff ff ff ff");
				Log.d(TAG, "Read sector 2");
				sendMessage("Read sector 2");
				data = _settings.getDataWithCipherCode(cmd);
				Log.d(TAG, "Response: " + data);
				if (data == null || data.startsWith("ff3f")
						|| data.replace(" ", "").length() != 32 * 3) {
					sendMessage("Read unsuccessfully!");
				} else {
					sendMessage("Read successfully!");
				}
				
				try {
                    Thread.sleep(1000);
                } catch (Exception e) {

                }
				// check password
				// send command to read check password with "ffffffffffff" type
				// 0x0A password
				cmd = M1Helper.getCheckPWDCommand(0, M1Helper.PWD_TYPE_0A, "ff ff ff ff ff ff");
				Log.d(TAG, "Check PWD: " + cmd);
				sendMessage("Check PWD: " + cmd);
				data = _settings.getDataWithCipherCode(cmd);
				Log.d(TAG, "Response: " + data);
				// Only the exact reply "6f 6b 3f" counts as a passed check. A null reply or any
				// other reply is reported as failure.
				if (data == null || !data.equals("6f 6b 3f")) {
					sendMessage("Check PWD unsuccessfully!");
				} else {
					sendMessage("Check PWD successfully!");
				}

				try {
                    Thread.sleep(1000);
                } catch (Exception e) {

                }
				
				// read block
				// send command to read block 0
				cmd = M1Helper.getReadBlockCommand(0);
				Log.d(TAG, "Read block 0");
				data = _settings.getDataWithCipherCode(cmd);
				Log.d(TAG, "Block 0 data: " + data);
				// Block 0 must return exactly 32 hex digits without spaces, one 16-byte block.
				if (data == null || data.startsWith("ff3f") || data.replace(" ", "").length() != 32) {
					sendMessage("Read block 0 unsuccessfully!");
				} else {
					sendMessage("Read block 0 successfully!");
				}
				try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    
                }
				// Reached on every path after a successful reset, so the M1 slot is always powered
				// off once it has answered.
				_settings.off(Settings.SLOT_M1);
			}
		}).start();
	}

	/**
	 * Every status message in this class ends up only in the log, at info level.
	 */
	private void sendMessage(String msg) {
		Log.i(TAG, msg);
	}

	/**
	 * Masks all but the last min(visible, length / 4) characters. For example, a 16-character PAN
	 * with visible 4 gives min(4, 4) = 4, so 12 stars are followed by the last four digits.
	 * "12345" with visible 4 shows one character, giving "****5". visible 0 masks everything, and
	 * "" comes back as "". A null value returns null, which the callers' string concatenation
	 * prints as "null".
	 */
	private static String maskCardData(String value, int visible) {
		if (value == null) {
			return null;
		}
		int shown = Math.min(visible, value.length() / 4);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length() - shown; i++) {
			sb.append('*');
		}
		return sb.append(value.substring(value.length() - shown)).toString();
	}

	public void close() {
		// Stops any running search loop before the handler is destroyed and the receiver's
		// broadcast registration is removed.
		cancelSearchCard();
		_handler.onDestroy();
		_receiver.unregisterReceiver();
	}
}

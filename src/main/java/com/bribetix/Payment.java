/*
 * Connects a card-reading pin pad through the AndroidTerminal singleton, starts sales for amounts
 * the parent BribeTix supplies, and passes each SDK callback back to that parent. The constructor
 * registers this object for six listener kinds and wires the signature overlay buttons. close
 * removes those registrations, so each constructed instance should be closed once. connect chooses
 * USB or Bluetooth from the parent's PinPad_Connection setting, and Bluetooth discovery comes back
 * through onSelectBTDevice, which replaces the scanning dialog with a device list. A sale goes
 * from doSale or doSaleIneractive into processSale, then through the optional onRequestSetAmount
 * and onSignatureRequired callbacks to onSaleResponse, which hands both the sale and the response
 * to the parent.
 */
package com.bribetix;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSetting;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreTax;
import com.elvevo.core.CoreTip;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.admin.AndroidTerminal;
import com.elvevo.core.common.contracts.CoreAPIDeviceListener;
import com.elvevo.core.common.contracts.CoreAPIMessageListener;
import com.elvevo.core.common.contracts.CoreAPIRefundListener;
import com.elvevo.core.common.contracts.CoreAPIReversalListener;
import com.elvevo.core.common.contracts.CoreAPISaleListener;
import com.elvevo.core.common.contracts.CoreAPIUpdateListener;
import com.elvevo.core.common.enums.CoreDeviceError;
import com.elvevo.core.common.enums.CoreEmvType;
import com.elvevo.core.common.enums.CoreError;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreTransactionInputMethod;
import com.elvevo.core.common.enums.Currency;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.DeviceEnum;
import com.elvevo.core.common.enums.InputMethod;
import com.elvevo.core.common.enums.SignatureCollection;
import com.elvevo.core.common.enums.TipType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mkc.drivelinq.R;
import mkc.drivelinq.web;

/**
 * Bridges the payment SDK singleton (AndroidTerminal) and BribeTix. It receives every SDK
 * callback, drives the pin-pad connection and sale dialogs, and shows the on-screen signature
 * overlay. inTransaction is set when a sale is sent, and cleared by sale and refund responses,
 * errors, disconnects and connection failures.
 */
public class Payment implements CoreAPIDeviceListener, CoreAPISaleListener, CoreAPIRefundListener, CoreAPIReversalListener, CoreAPIUpdateListener, CoreAPIMessageListener
{
    /**
     * Host activity, taken from the parent in the constructor; getActivity returns it for every
     * dialog and toast built here, and the constructor looks up the signature views in it.
     */
    private Activity mAct = null;
    /**
     * Owner that receives the forwarded callbacks and supplies the connection type, the stored
     * Bluetooth address and the MaxNoSignature limit.
     */
    private BribeTix mParent = null;

    /**
     * Besides the cases the class comment lists, onDeviceInfoReturned also clears this flag, while
     * reversal callbacks leave it unchanged.
     */
    private boolean                     inTransaction = false;
    /**
     * Name the user picked in connectInteractive; it is compared against fixed strings to choose
     * the device type and connection type.
     */
    private String                      currentDevice;
    /**
     * Keyed by the String form of each tax percentage, so two taxes with the same percentage share
     * one key and the later one replaces the earlier.
     */
    private HashMap<String, CoreTax>    taxMap        = new HashMap<>();
    /**
     * Holds only percentage tips, keyed the same way as taxMap; fixed-amount tips are never added.
     */
    private HashMap<String, CoreTip>    tipMap        = new HashMap<>();
    /**
     * The Bluetooth dialog now on screen, either the scanning placeholder or the device list;
     * onSelectBTDevice and close dismiss it through this field.
     */
    private AlertDialog                 bluetoothSelection;
    /**
     * Cleared again in onDeviceConnected, so a later failure after a good connection gets its one
     * retry.
     */
    private boolean                     connectRetried = false;
    /**
     * Raw "isSupportedNfc" value from the connection info map; it stays null when that key is
     * absent.
     */
    private String                      nfcEnabledSupported;
    /**
     * Sale last built by doSale or doSaleIneractive; onSaleResponse reads its tax and tip from
     * here and passes it to the parent, so it has to still be the sale in flight when the response
     * arrives.
     */
    private CoreSale 					coreSale;
    
    /**
     * Overlay holding the signature pad; it stays null if the constructor could not find it, and
     * then onSignatureRequired sends the SDK's signature back unchanged.
     */
    private RelativeLayout              canvasLayout = null;
    /**
     * Drawing surface inside the overlay; the btSignature and btClear handlers and
     * onSignatureRequired all work on this one instance.
     */
    private CanvasView                  signatureCanvas = null;

    /**
     * Sale amount in major units; doSale derives it by dividing by 100, and onRequestSetAmount
     * copies it into a sale the SDK supplies.
     */
    private double                      theAmount = 0.00d;


    /**
     * Registers for the SDK callbacks before it looks up any views, so if the view lookup fails
     * (for example when parentView is missing and root is null) the error is caught and logged
     * while the listeners stay registered.
     */
    public Payment(BribeTix parent)
    {
        mParent = parent;
        mAct = mParent.getActivity();

        try
        {
            AndroidTerminal.getInstance().registerCoreAPIDeviceListener(this);
            AndroidTerminal.getInstance().registerCoreAPISaleListener(this);
            AndroidTerminal.getInstance().registerCoreAPIRefundListener(this);
            AndroidTerminal.getInstance().registerCoreAPIReversalListener(this);
            AndroidTerminal.getInstance().registerCoreAPIUpdateListener(this);
            AndroidTerminal.getInstance().registerCoreAPIMessageListener(this);

            // Both buttons are found under parentView; a button that is missing gets no listener,
            // and no error is raised for it.
            View root = mAct.findViewById(R.id.parentView);
            canvasLayout = root.findViewById(R.id.llCanvas);
            signatureCanvas = root.findViewById(R.id.signature_canvas);
            Button signatureCapture = root.findViewById(R.id.btSignature);
            if (signatureCapture != null) {
                Log.d("BribeTix", "submitSignature...");
                signatureCapture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d("BribeTix", "submitSignature OnClick");
                        // Only a non-empty canvas hides the overlay and sends the signature;
                        // otherwise the overlay stays up and the user sees a notice through the
                        // activity cast to web.
                        if (signatureCanvas.checkSignature()) {
                            canvasLayout.setVisibility(View.GONE);
                            AndroidTerminal.getInstance().submitSignature(signatureCanvas.getSignature());
                        } else {
                            Log.d("BribeTix", "No Signature");
                            ((web) mAct).Notify("Signature cannot be empty", Toast.LENGTH_LONG);
                        }
                    }
                });
            }
            Button clearCapture = root.findViewById(R.id.btClear);
            if (clearCapture != null) {

                clearCapture.setOnClickListener(new View.OnClickListener() {

                    @Override

                    public void onClick(View v) {
                        Log.d("BribeTix", "Clear Signature");
                        

                        if (signatureCanvas != null)
                        {
                            // Clearing only wipes the strokes; the overlay stays visible and
                            // nothing is sent to the SDK.
                            signatureCanvas.clearCanvas();
                        }
                    }

                });
            }
        }
        catch (Exception e)
        {
            // A failure here is only logged, so the object can still connect and sell, but without
            // the overlay views.
            Log.d("BribeTix", "Payment... Error:" + e.getMessage());
            e.printStackTrace();
        }
    }

    private Activity getActivity()
    {
        return mAct;
    }


    // region UI Functions
    public void connect(boolean reConnect)
    {
        // Only the exact, case-sensitive text "USB" selects USB; any other value takes the
        // Bluetooth path, and a null value throws here.
        if(mParent.PinPad_Connection.contentEquals("USB"))
        {
            connectViaUSB(reConnect);
        }
        else
        {
            connectViaBT(reConnect);
        }
    }

    /**
     * Starts the USB pin pad with a fixed configuration; reConnect is only logged, because this
     * path needs no device address.
     */
    private void connectViaUSB(boolean reConnect)
    {
        Log.d("BribeTix", "connectViaUSB new: " + reConnect);

        // Configuration keys are passed in a raw HashMap; this path adds configureOnlyAtStart,
        // inputMethod and useTerminalContextFeature, which the Bluetooth path leaves unset.
        HashMap configuration = new HashMap();
        configuration.put("emvType", CoreEmvType.QUICK_CHIP);
        configuration.put("enableTips", true);
        configuration.put("tipPreDefinedAmount", 12);
        configuration.put("configureOnlyAtStart", true);
        configuration.put("inputMethod", CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP);
        configuration.put("useTerminalContextFeature", false);
        AndroidTerminal.getInstance().initDevice(DeviceEnum.INGENICO, DeviceConnectionType.USB_CDC, null, configuration);
    }

    /**
     * Connects the Bluetooth pin pad, either directly by the stored address or through a scan that
     * ends in onSelectBTDevice.
     */
    private void connectViaBT(boolean reConnect)
    {
        Log.d("BribeTix", "connectViaBT new: " + reConnect);
        HashMap configuration = new HashMap();
        configuration.put("emvType", CoreEmvType.QUICK_CHIP);
        configuration.put("enableTips", true);
        configuration.put("tipPreDefinedAmount", 12);

        // A reconnect skips the stored address, so the device is chosen again from a fresh scan.
        if(!reConnect)
        {
            String btId = mParent.getBTAddress();
            // A null or empty stored address means there is no paired device yet, so control falls
            // through to the scan below.
            if (btId != null && btId.length() > 0) {
                //use the paired BTID
                AndroidTerminal.getInstance().initDevice(DeviceEnum.BBPOSDEVICE, DeviceConnectionType.BLUETOOTH, btId, configuration);
                // Returning here means no scanning dialog is shown when connecting straight to a
                // known address.
                return;
            }
        }

        //No stored BTID (or reconnecting): init without an address and show the scanning dialog
        AndroidTerminal.getInstance().initDevice(DeviceEnum.BBPOSDEVICE, DeviceConnectionType.BLUETOOTH, null, configuration);
        // This placeholder dialog only shows that scanning is in progress. onSelectBTDevice
        // dismisses it and replaces it with the real device list.
        CharSequence[] ibs = {"Scanning..."};
        // Uses the same R.style.dialog theme as the device list that replaces it, so the swap
        // looks like one dialog.
        AlertDialog.Builder ibsBuilder = new AlertDialog.Builder(getActivity(), R.style.dialog);
        ibsBuilder.setTitle("Bluetooth Pinpad devices");
        // The item handler is empty; a tap on the placeholder only closes the dialog, as
        // AlertDialog list items do by default.
        ibsBuilder.setItems(ibs, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
            }
        });

        // Cancel closes the placeholder without calling the SDK; if onSelectBTDevice arrives
        // later, it still opens the device list.
        ibsBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                //cancel
            }
        });

        // Stored so that onSelectBTDevice or close can dismiss it later.
        bluetoothSelection = ibsBuilder.create();
        bluetoothSelection.show();
    }

    /**
     * Lets the user pick a device type by hand; only four names lead to initDevice, and choosing
     * any other listed name just closes the dialog.
     */
    public void connectInteractive()
    {
        // The LinkedHashMap keeps the SDK's order, so the dialog lists the device names in that
        // order; only the keys are shown.
        LinkedHashMap<String, String> supportedDevices = AndroidTerminal.getInstance().listSupportedDevices();
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(getActivity());
        builderSingle.setTitle("Devices");

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.select_dialog_item);
        arrayAdapter.clear();
        for (String device : supportedDevices.keySet())
            arrayAdapter.add(device);

        builderSingle.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) 
            {
                // The clicked position maps back to the name through the adapter, which keeps the
                // order it was filled in.
                currentDevice = arrayAdapter.getItem(which);

                // Names are matched exactly and case-sensitively, so "Bluepad" matches but
                // "bluepad" does not.
                if (currentDevice.equals("Bluepad"))
                {
                    Toast.makeText(getActivity(), "Initializing Pinpad...", Toast.LENGTH_SHORT).show();
                    // These initDevice calls use the three-argument form with no configuration
                    // map, unlike connectViaUSB and connectViaBT.
                    AndroidTerminal.getInstance().initDevice(DeviceEnum.BLUEPAD, DeviceConnectionType.BLUETOOTH, null);
                }
                else if (currentDevice.equals("BBPosDevice"))
                {
                    CharSequence[] items = {"BLUETOOTH", "AUDIO"};
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Sale");
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item)
                        {
                            // Item 0 repeats connectViaBT's scan flow: it starts with no address
                            // and shows a placeholder that onSelectBTDevice will replace.
                            if(item == 0)
                            {
                                Toast.makeText(getActivity(), "Initializing BBPosDevice.", Toast.LENGTH_SHORT).show();
                                AndroidTerminal.getInstance().initDevice(DeviceEnum.BBPOSDEVICE, DeviceConnectionType.BLUETOOTH, null);
                                CharSequence[] items = {"Scanning..."};
                                AlertDialog.Builder bsdBuilder = new AlertDialog.Builder(getActivity());
                                bsdBuilder.setTitle("Bluetooth devices");
                                bsdBuilder.setItems(items, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int item) {   }
                                });

                                bsdBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) { }
                                });

                                // Kept in the shared field so onSelectBTDevice dismisses this
                                // placeholder before showing the list.
                                bluetoothSelection = bsdBuilder.create();
                                bluetoothSelection.show();
                            }
                            else if(item == 1)
                            {
                                Toast.makeText(getActivity(), "Initializing BBPosDevice...", Toast.LENGTH_SHORT).show();
                                // The audio connection shows no device dialog, since no device has
                                // to be chosen from a list.
                                AndroidTerminal.getInstance().initDevice(DeviceEnum.BBPOSDEVICE, DeviceConnectionType.AUDIO, null);
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else if (currentDevice.equals("Ingenico"))
                {
                    Toast.makeText(getActivity(), "Initializing Ingenico...", Toast.LENGTH_SHORT).show();
                    AndroidTerminal.getInstance().initDevice(DeviceEnum.INGENICO, DeviceConnectionType.USB_CDC, null);
                }
                else if (currentDevice.equals("Idtech"))
                {
                    Toast.makeText(getActivity(), "Initializing IdTech...", Toast.LENGTH_SHORT).show();
                    AndroidTerminal.getInstance().initDevice(DeviceEnum.IDTECH, DeviceConnectionType.USB, null);
                }
            }
        });

        builderSingle.show();
    }

    /**
     * Takes total in minor units: every character except digits and dots is removed, then the
     * value is divided by 100, so "$1,234" becomes "1234", theAmount becomes 12.34 and the sale is
     * for 12.34. Input left empty after stripping, or holding two dots, makes parseDouble throw.
     */
    void doSale(String total, String ref)
    {
        double theValue = Double.parseDouble(total.replaceAll("[^0-9.]", ""));
        theAmount = (theValue / 100d);
        BigDecimal theTotal = BigDecimal.valueOf(theAmount);

        // ref goes into the sale with the amount; doSaleIneractive builds its sales without one.
        coreSale = new CoreSale(theTotal, ref);
        coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP);
        // Set before processSale, so a response or error that clears it during the call is not
        // overwritten afterwards.
        inTransaction = true;

        // Converts back to minor units so the comparison uses the same units as total: "1234"
        // gives about 1234.0, though floating-point rounding can move the product slightly off the
        // parsed value.
        double amt = theAmount * 100d;
        // Only an amount strictly below the limit gets MANUAL signature collection; at or above it
        // the sale keeps CoreSale's default.
        if (amt < mParent.MaxNoSignature)
        {
            Log.d("BribeTix", "Auto Signature!");
            coreSale.setSignatureCollection(SignatureCollection.MANUAL);
        }

        AndroidTerminal.getInstance().processSale(coreSale);

        Log.d("BribeTix", "doSale: " + theTotal);
    }
    
    public void doCancel()
    {
        AndroidTerminal.getInstance().cancelTransaction();
        Log.d("BribeTix", "doCancel");
    }
    
    /**
     * Unlike doSale, this method reads amount as major units with no division, so "12.34" gives a
     * sale of 12.34. With a connected device it shows an input-method menu, and with none it
     * offers a keyed menu.
     */
    void doSaleIneractive(final String amount)
    {
        DeviceEnum deviceEnum = AndroidTerminal.getInstance().getDevice();
        // NODEVICE means no reader is connected, which sends control to the keyed menu at the end.
        if (!deviceEnum.equals(DeviceEnum.NODEVICE))
        {
            // For this device type the sale starts right away with SWIPE_OR_INSERT_OR_TAP and no
            // menu, and signature collection is not set.
            if(AndroidTerminal.getInstance().getDevice().equals(DeviceEnum.IDTECH))
            {
                coreSale = new CoreSale(BigDecimal.valueOf(Double.parseDouble(amount.replaceAll("[^0-9.]", ""))));
                coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE_OR_INSERT_OR_TAP);
                inTransaction = true;
                AndroidTerminal.getInstance().processSale(coreSale);
            }
            else
            {
                // The handler below checks the positions in this list (0 to 5), so reordering
                // these entries means changing those index checks too.
                List<CharSequence> items = new ArrayList<>();

                items.add("Insert/Swipe");
                items.add("Swipe");
                items.add("TAP");
                items.add("Quick Chip");
                items.add("Manual Entry No Device");
                items.add("Manual entry");

                CharSequence[] items2 = items.toArray(new CharSequence[items.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Sale");
                builder.setItems(items2, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int optionSelected)
                    {
                        if (optionSelected == 4)
                        {
                            // keyed entry needs settings that explicitly allow it
                            boolean isKeyedAllowed = (AndroidTerminal.getInstance().getSettings()!=null)?(boolean)AndroidTerminal.getInstance().getSettings().getFeatures().get("allowKeyed"):false;
                            // The cast unboxes the feature value, so settings whose features lack
                            // allowKeyed make this line throw; null settings count as not allowed.
                            if (isKeyedAllowed)
                            {
                                BigDecimal amountDecimal = BigDecimal.valueOf(Double.parseDouble(amount.replaceAll("[^0-9.]", "")));
                                coreSale = new CoreSale(amountDecimal);
                            }
                            // Option 4 leaves the handler here, before the input-method settings
                            // and processSale below.
                            return;
                        }
                        else
                        {
                            // With delayed auth the sale is created without an amount. The amount
                            // is supplied later through onRequestSetAmount, which uses theAmount
                            // set here from the requested amount.
                            if (AndroidTerminal.getInstance().isDelayedAuthEnabled())
                            {
                                // For example "12.34" stores 12.34 here, matching the major units
                                // that doSale computes for the same sale.
                                theAmount = Double.parseDouble(amount.replaceAll("[^0-9.]", ""));
                                coreSale = new CoreSale();
                            }
                            else
                            {
                                BigDecimal amountDecimal = BigDecimal.valueOf(Double.parseDouble(amount.replaceAll("[^0-9.]", "")));
                                coreSale = new CoreSale(amountDecimal);
                            }
                        }

                        // Option 0 sets no input method and option 3 sets only the EMV type, so
                        // both keep CoreSale's defaults for the rest.
                        if (optionSelected == 1)
                        {
                            coreSale.setTransactionInputMethod(CoreTransactionInputMethod.SWIPE);
                        }

                        if (optionSelected == 2)
                        {
                            coreSale.setTransactionInputMethod(CoreTransactionInputMethod.TAP);
                        }

                        if (optionSelected == 3)
                        {
                            coreSale.setEmvType(CoreEmvType.QUICK_CHIP);
                        }

                        if (optionSelected == 5)
                        {
                            coreSale.setTransactionInputMethod(CoreTransactionInputMethod.MANUAL_PAN_ENTRY);
                        }

                        // Every sale from this menu uses AUTOMATIC signature collection, whatever
                        // its amount, unlike doSale with its MaxNoSignature check.
                        coreSale.setSignatureCollection(SignatureCollection.AUTOMATIC);
                        inTransaction = true;
                        AndroidTerminal.getInstance().processSale(coreSale);
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
        else
        {
            // Menu shown when no reader is connected: position 0 is keyed entry and position 1 is
            // the wallet option.
            CharSequence[] items = {"Keyed",  "Android Pay"};
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Sale");
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int optionSelected) {

                    // Only position 0 is handled; choosing position 1 just closes the dialog.
                    if(optionSelected != 1)
                    {
                        boolean isKeyedAllowed = (AndroidTerminal.getInstance().getSettings()!=null)?(boolean)AndroidTerminal.getInstance().getSettings().getFeatures().get("allowKeyed"):false;
                        if(isKeyedAllowed)
                        {
                            BigDecimal amountDecimal = BigDecimal.valueOf(Double.parseDouble(amount.replaceAll("[^0-9.]", "")));
                            coreSale = new CoreSale(amountDecimal);

                        }
                    }

                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Parses amount as major units, the same way doSaleIneractive does, so "5.00" becomes 5.00.
     */
    private void doRefund(String amount)
    {
        BigDecimal amountDecimal = BigDecimal.valueOf(Double.parseDouble(amount.replaceAll("[^0-9.]", "")));
        CoreUnreferencedRefund coreRefund = new CoreUnreferencedRefund(amountDecimal);
    }
    // endregion

    //region Callbacks
    public void onSettingsRetrieved(CoreSettings coreSettings)
    {
        // Called by the SDK when settings arrive; the tax and tip maps are rebuilt from them.
        Log.d("BribeTix", "Settings retrieved");
        configureTipAndTaxUi(coreSettings);
    }

    /**
     * Each non-empty list replaces its map, while an empty list leaves the old map in place. Each
     * list of display strings starts with a "Select tax" or "Select tip" prompt that has no map
     * entry.
     */
    private void configureTipAndTaxUi(CoreSettings coreSettings)
    {
        List<CharSequence> strings;
        ArrayAdapter<CharSequence> taxAdapter;
        ArrayAdapter<CharSequence> tipAdapter;

        ArrayList<CoreSetting> taxes = coreSettings.getTaxList();
        if (taxes.size() != 0)
        {
            taxMap = new HashMap<>();
            strings = new ArrayList<>();
            strings.add("Select tax");
            for (CoreSetting c : taxes)
            {
                CoreTax coreTax = (CoreTax) c;
                // String.valueOf keeps the BigDecimal's scale, so 8.25 and 8.250 become different
                // keys.
                String displayValue = String.valueOf(coreTax.getPercentage());
                taxMap.put(displayValue, coreTax);
                strings.add(displayValue);
            }
            taxAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, strings);
        }

        ArrayList<CoreSetting> tips = coreSettings.getTipList();
        if (tips.size() != 0)
        {
            tipMap = new HashMap<>();
            strings = new ArrayList<>();
            strings.add("Select tip");
            for (CoreSetting c : tips)
            {
                CoreTip coreTip = ((CoreTip) c);
                // Tips that are not percentages are skipped, so they appear neither in the map nor
                // in the strings.
                if (coreTip.getTipType().equals(TipType.PERCENTAGE))
                {
                    String displayValue = String.valueOf(coreTip.getPercentage());
                    tipMap.put(displayValue, coreTip);
                    strings.add(displayValue);
                }
            }
            tipAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, strings);
        }

    }

    @Override
    public void onMessage(CoreMessage coreMessage)
    {
        // Messages are forwarded unchanged; this class shows nothing for them.
        mParent.onMessage(coreMessage);
    }

    @Override
    public void onSaleResponse(CoreSaleResponse coreSaleResponse)
    {
        // The try holds only logging and local arithmetic, so an exception here (a null authorized
        // amount or date, or missing settings) is caught, and reportToApp and the reset below
        // still run.
        try
        {
            Log.d("BribeTix", "onSaleResponse...");
            Log.d("BribeTix", "coreResponse.getAuthorizedAmount(): " + coreSaleResponse.getAuthorizedAmount().toPlainString());
            Log.d("BribeTix", "coreResponse.getCardType(): " + coreSaleResponse.getCardType());

            // Uses the coreSale field, so the tax and tip come from the sale last built here
            // rather than from the response.
            if (coreSale != null)
            {
                Currency currency = AndroidTerminal.getInstance().getSettings().getCurrency();

                if (coreSale.getTax() != null)
                {
                    CoreTax tax = coreSale.getTax();
                    // Rounding mode 6 is BigDecimal's ROUND_HALF_EVEN, and the scale is the
                    // currency exponent, so the result has as many decimals as the currency uses.
                    tax.getPercentage().multiply(coreSale.getAmount()).divide(new BigDecimal(100), currency.getExponent(), 6);
                }

                if (coreSale.getTip() != null)
                {
                    CoreTip tip = coreSale.getTip();
                    if (tip.getTipType() == TipType.PERCENTAGE)
                    {
                        // For example a 12.5% tip on 3.00 with exponent 2: 12.5 × 3.00 = 37.500,
                        // divided by 100 is 0.375, and half-even rounding gives 0.38.
                        BigDecimal perAmount = tip.getPercentage().multiply(coreSale.getAmount()).divide(new BigDecimal(100), currency.getExponent(), 6);
                        Log.d("BribeTix", "PERCENTAGE coreSale.getTip(): " + perAmount);
                    }
                    else
                    {
                        // A fixed-amount tip is logged with the currency symbol in front, with no
                        // rounding applied.
                        Log.d("BribeTix", "coreSale.getTip(): " + currency.getSymbol() + tip.getAmount());
                    }
                }
            }

            Log.d("BribeTix", "coreResponse.getDescription(): " + coreSaleResponse.getDescription());

            // The approval code is logged only when it is present and not empty.
            if (coreSaleResponse.getApprovalCode() != null && !coreSaleResponse.getApprovalCode().isEmpty())
                Log.d("BribeTix", "coreResponse.getApprovalCode(): " + coreSaleResponse.getApprovalCode());
            Log.d("BribeTix", "coreResponse.getCode(): " + coreSaleResponse.getCode());
            Log.d("BribeTix", "coreResponse.getCurrency(): " + coreSaleResponse.getCurrency());
            Log.d("BribeTix", "coreResponse.getOrderId(): " + coreSaleResponse.getOrderId());

            if (coreSaleResponse.getAVSResponseCode() != null)
                Log.d("BribeTix", "coreResponse.getAVSResponseCode(): " + coreSaleResponse.getAVSResponseCode().value());

            if (coreSaleResponse.getCVVResponseCode() != null)
                Log.d("BribeTix", "coreResponse.getCVVResponseCode(): " + coreSaleResponse.getCVVResponseCode().value());

            InputMethod inputMethod = coreSaleResponse.getInputMethod();
            // A null input method is logged as a chip read; the switch below takes no action for
            // any input method.
            if (inputMethod == null)
            {
                Log.d("BribeTix", "coreResponse.getInputMethod(): CHIP!");
            }
            else
            {
                Log.d("BribeTix", "coreResponse.getInputMethod(): " + inputMethod.getInputMethodName());

                switch (inputMethod)
                {
                    case INPUT_METHOD_KEYED:
                        break;
                    case INPUT_METHOD_MSR_SIGNATURE:
                        break;
                    case INPUT_METHOD_ICC:
                        break;
                    case INPUT_METHOD_MSR_FALLBACK:
                        break;
                    case INPUT_METHOD_CONTACTLESS_MSR:
                        break;
                    case INPUT_METHOD_CONTACTLESS_ICC:
                        break;
                    default:
                        break;
                }
            }

            // Keeps the text before the first dot and turns each "T" into a space, so fractional
            // seconds are dropped from the log.
            Log.d("BribeTix", "coreResponse.getDateTime(): " + coreSaleResponse.getDateTime().split("\\.")[0].replace("T", " "));
            Log.d("BribeTix", "coreResponse.getUniqueRef(): " + coreSaleResponse.getUniqueRef());
        }
        catch(Exception e)
        {

            Log.d("BribeTix", "onSaleResponse error: " + e.getMessage());
            e.printStackTrace();
        }

        // Runs after the try/catch, so the parent gets every response even when logging fails; the
        // sale passed may be null if no sale was built here.
        mParent.reportToApp(coreSale, coreSaleResponse);

        // Cleared only after the parent has been told, so the flag is still set while reportToApp
        // runs.
        inTransaction = false;
    }

    @Override
    public void onRefundResponse(CoreRefundResponse coreRefundResponse)
    {
        // A refund response only clears the flag; nothing is forwarded to the parent.
        Log.d("BribeTix", "Refund Response");
        inTransaction = false;
    }

    @Override
    public void onSignatureRequired(CoreSignature coreSignature)
    {
        // If either overlay view is missing, the SDK's signature object is handed straight back so
        // the SDK still gets a reply.
        if (canvasLayout != null && signatureCanvas != null)
        {
            Log.d("BribeTix", "Signature required");
            // bringToFront together with a translationZ of 98 keeps the overlay drawn above its
            // sibling views, including raised ones.
            canvasLayout.bringToFront();
            canvasLayout.setVisibility(View.VISIBLE);
            ViewCompat.setTranslationZ(canvasLayout,98);
            // The canvas is cleared and given the SDK's signature object, and the btSignature
            // handler later submits whatever getSignature returns.
            signatureCanvas.clearCanvas();
            signatureCanvas.setSignature(coreSignature);
        }
        else
        {
            Log.d("BribeTix", "Signature Error");
            AndroidTerminal.getInstance().submitSignature(coreSignature);
        }
    }

    @Override
    public void onError(CoreError coreError, String s)
    {
        Log.d("BribeTix", "Error: " + coreError.name());
        inTransaction = false;
        // Hiding the overlay keeps a failed sale from leaving the signature pad on screen.
        if (canvasLayout != null)
        {
            canvasLayout.setVisibility(View.GONE);
        }
        mParent.onError(coreError, s);
    }

    @Override
    public void onDeviceError(CoreDeviceError coreDeviceError, String s)
    {
        // Same clean-up as onError: the flag is cleared and the overlay hidden before the parent
        // is told.
        inTransaction = false;
        if (canvasLayout != null)
        {
            canvasLayout.setVisibility(View.GONE);
        }
        mParent.onDeviceError(coreDeviceError, s);
    }

    
    @Override
    public void onDeviceConnected(DeviceEnum deviceEnum, HashMap<String, String> hashMap)
    {
        try
        {
            // A missing key gives null here; the catch covers a null map, and the parent still
            // receives the map as it came.
            nfcEnabledSupported = hashMap.get("isSupportedNfc");
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        // A successful connection resets the retry state that onDeviceConnectionError uses.
        connectRetried = false;
        mParent.onDeviceConnected(deviceEnum, hashMap);
    }

    @Override
    public void onDeviceDisconnected(DeviceEnum deviceEnum)
    {
        Log.d("BribeTix", "Device disconnected " + deviceEnum.name());
        // A disconnect during a sale clears the flag; the signature overlay is not hidden here.
        inTransaction = false;
        mParent.onDeviceDisconnected(deviceEnum);
    }
    
    @Override
    public void onGiftCardDataReturned(HashMap<String, String> hashMap)
    {

    }
    
    @Override
    public void onSelectApplication(ArrayList<String> arrayList)
    {
        Log.d("BribeTix", "Select application 0");
        // Always submits position 0 without asking the user, whatever the size of the list.
        AndroidTerminal.getInstance().submitApplication(0);
    }

    @Override
    public void onSelectBTDevice(final ArrayList<Object> bluetoothDeviceList)
    {
        Log.d("BribeTix", "Select bluetooth device ");

        // The scanning dialog is dismissed before the field is overwritten.
        // close() dismisses only the dialog stored last.
        if (bluetoothSelection != null && bluetoothSelection.isShowing())
        {
            bluetoothSelection.dismiss();
        }

        ArrayList<String> devices = new ArrayList<>();
        // The SDK passes a list of Object; the double cast treats each entry as a BluetoothDevice,
        // so an entry of any other type throws ClassCastException here.
        for (BluetoothDevice bluetoothDevice : (ArrayList<BluetoothDevice>) (ArrayList<?>) bluetoothDeviceList)
        {
            devices.add(bluetoothDevice.getName());
        }

        // Positions in this array match the SDK's list order, so the clicked index can go straight
        // to selectBTDevice.
        CharSequence[] items = devices.toArray(new CharSequence[bluetoothDeviceList.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.dialog);
        builder.setTitle("Pinpad devices selection:");
        builder.setItems(items, new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int item) 
            {
                AndroidTerminal.getInstance().selectBTDevice(item);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                // Cancel reports -1 to the SDK instead of a list position.
                AndroidTerminal.getInstance().selectBTDevice(-1);
            }
        });

        bluetoothSelection = builder.create();
        bluetoothSelection.show();
    }
    
    @Override
    public void onSelectSerialPort(ArrayList<String> arrayList)
    {

    }
    
    @Override
    public void onDeviceConnectionError()
    {
        Log.d("BribeTix", "Device couldn't be connected");
        inTransaction = false;
        // A failed connection retries once with reConnect false, so the stored Bluetooth address
        // is tried first again. When the retry fails too, the parent shows the error, and the
        // next connect gets its retry again.
        if (connectRetried)
        {
            connectRetried = false;
            mParent.onDeviceConnectionError();
            return;
        }
        connectRetried = true;
        connect(false);
    }
    
    @Override
    public void onAutoConfigProgressUpdate(String s)
    {
        // Progress text is only noted in the log; nothing is shown on screen.
        Log.d("BribeTix", "Auto config progress update");
    }
    
    @Override
    public void onReversalRetrieved(CoreResponse coreResponse)
    {
        // Unlike sale and refund responses, a reversal leaves inTransaction unchanged and is not
        // forwarded to the parent.
        Log.d("BribeTix", "Reversal Response");
        String cardType = coreResponse.getCardType();
        String uniqueRef = coreResponse.getUniqueRef();
        String description = coreResponse.getDescription();
        String code = coreResponse.getCode();
        String dateTime = coreResponse.getDateTime();

    }

    @Override
    public void onDeviceInfoReturned(HashMap<String, String> hashMap)
    {
        Log.d("BribeTix", "Device info returned");
        // Builds a text of the SDK version followed by one " key: value" line per entry, in the
        // HashMap's iteration order.
        String info = "SDK Version : " + AndroidTerminal.getInstance().getSdkVersion() + "\n\n";
        inTransaction = false;
        for (Map.Entry<String, String> entry : hashMap.entrySet())
        {
            info = info + " " + entry.getKey() + ": " + entry.getValue() + "\n";
        }
    }

    @Override
    public void onButtonPressed(com.elvevo.core.common.enums.Button button)
    {
        Log.d("BribeTix", "onButtonPressed:" + button.name());
        // Each pin-pad button press shows a short toast with the button's enum name.
        Toast.makeText(getActivity(), "Pressed: " + button.name(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestSetAmount(CoreSale coreSale)
    {
        // This fills the SDK-supplied sale with theAmount, which is in major units and was last
        // set by doSale or doSaleIneractive.
        coreSale.setAmount(BigDecimal.valueOf(theAmount));
        // The sale the SDK supplies is the one filled in and submitted, not the coreSale field.
        AndroidTerminal.getInstance().submitAmount(coreSale, false);
    }

    @Override
    public void onRequestUpdateResponse(CoreResponse coreResponse)
    {
        Log.d("BribeTix", "onRequestUpdateResponse ");
        // Only the code "A" counts as success; any other code shows the SDK's description, and a
        // null code throws here.
        if(coreResponse.getCode().equals("A"))
        {
            Toast.makeText(getActivity(), "Transaction update successful", Toast.LENGTH_SHORT).show();
        }
        else
        {
            Toast.makeText(getActivity(), coreResponse.getDescription(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onOfflineSaleRequest(CoreSale coreSale)
    {
        // Offline sale requests are only logged; no sale is built or sent.
        Log.d("BribeTix", "onOfflineSaleRequest ");
    }
    //endregion

    public void close()
    {
		// Removes the same six listeners the constructor registered, then dismisses any Bluetooth
		// dialog; the signature overlay is left as it is.
		AndroidTerminal.getInstance().unRegisterCoreAPIDeviceListener(this);
		AndroidTerminal.getInstance().unRegisterCoreAPISaleListener(this);
		AndroidTerminal.getInstance().unRegisterCoreAPIRefundListener(this);
		AndroidTerminal.getInstance().unRegisterCoreAPIReversalListener(this);
		AndroidTerminal.getInstance().unRegisterCoreAPIUpdateListener(this);
        AndroidTerminal.getInstance().unRegisterCoreAPIMessageListener(this);

        if (bluetoothSelection != null)
        {
            bluetoothSelection.dismiss();
            bluetoothSelection = null;
        }
    }

    /**
     * Two constants in declaration order, so SALE has ordinal 0 and REFUND has ordinal 1.
     */
    public enum ViewType
    {
        SALE,
        REFUND
    }

}

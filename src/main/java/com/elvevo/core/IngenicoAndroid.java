/*
 * Connects to an Ingenico terminal through the RBA SDK on Android and stages firmware,
 * configuration, asset and RKI files from the app's bundled assets into internal storage. init
 * runs the parent setup, then connect, then rebuilds the staging tree. Each load method, when
 * given a null path, falls back to the staged folder for the device type reported by the inherited
 * helper, and hands the path to that helper. Staging always deletes the old tree and copies
 * afresh, covering only the iPP320 and iPP350 folders.
 */
package com.elvevo.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.ingenico.rba_sdk.ATTRIBUTE_ID;
import com.ingenico.rba_sdk.Comm_Settings;
import com.ingenico.rba_sdk.ERROR_ID;
import com.ingenico.rba_sdk.RBA_API;
import com.ingenico.rbasdk_android_adapter.RBASDKAdapter;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.DeviceConnectionType;
import com.elvevo.core.common.enums.LogLevel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IngenicoAndroid extends Ingenico {
    /**
     * Staging root under the app's private files directory, fixed at construction; it ends in a
     * slash so createDirectoryStructure can append relative names directly.
     */
    private final String currentDirectory;
    private Context context;

    public IngenicoAndroid(Context context) {
        this.context = context;
        this.currentDirectory = context.getFilesDir().getAbsolutePath() + "/core/loadPackage/";
    }

    @Override
    public void loadFirmware(String path) {
        // A null path selects the staged default for the current device type instead of a
        // caller-supplied location.
        if (path == null) {
            String deviceType = ingenicoHelper.getDeviceType();
            path = currentDirectory + "/rba/" + deviceType;
        }
        ingenicoHelper.loadFirmware(path);
    }

    @Override
    public void loadConfiguration(String path) {
        if (path == null) {
            String deviceType = ingenicoHelper.getDeviceType();
            path = currentDirectory + "/configuration/" + deviceType;
        }

        ingenicoHelper.loadFile(path, "configuration");
    }

    @Override
    public void loadAsset(String path) {
        if (path == null) {
            String deviceType = ingenicoHelper.getDeviceType();
            path = currentDirectory + "/assets/" + deviceType;
        }

        ingenicoHelper.loadFile(path, "assets");
    }

    @Override
    public void loadRKI(String path) {
        if (path == null) {
            String deviceType = ingenicoHelper.getDeviceType();
            path = currentDirectory + "/rki/" + deviceType;
        }

        ingenicoHelper.loadFile(path, "rki");
    }

    @Override
    public void init(TerminalConnector terminal) {
        // connect logs through the inherited terminal, so it runs only after super.init has been
        // handed that connector.
        super.setAndroidOs();
        super.init(terminal);
        connect();
        // Runs whatever connect's outcome was, so the staged files exist even when the device
        // failed to connect or was already connected.
        copyAssetsToInternalStorage();
    }

    private void connect() {
        terminal.log("Setting COM Settings connection type " + connectionType.toString(), LogLevel.LEVEL_INFO);

        Comm_Settings commSettings = new Comm_Settings();
        // Set globally before Connect so it applies to this connection attempt.
        RBA_API.SetAttribute(ATTRIBUTE_ID.MAX_NUMBER_OF_PINGING_DURING_CONNECT, "20");

        RBASDKAdapter.SetApplicationContext(context);
        // The context passed to the constructor must be an Activity here; any other Context type
        // throws ClassCastException.
        RBASDKAdapter.SetActivity((Activity) context);
        // USB_CDC selects interface id 6 and every other connection type selects 2.
        commSettings.Interface_id = connectionType.equals(DeviceConnectionType.USB_CDC) ? 6 : 2;
        commSettings.AutoDetect = 1;

        ERROR_ID res = RBA_API.Connect(commSettings);
        if (res == ERROR_ID.RESULT_SUCCESS) {
            terminal.log("Successfully Connected to Device", LogLevel.LEVEL_INFO);
            copyAssetsToInternalStorage();
        } else if (res == ERROR_ID.RESULT_ERROR_ALREADY_CONNECTED) {
            terminal.log("Already Connected!", LogLevel.LEVEL_INFO);

        } else {
            terminal.log("Failed to Connect with Error = " + res, LogLevel.LEVEL_ERROR);
            // Failure is reported to the user through the connector rather than thrown, so init
            // carries on.
            terminal.sendUserMessages(CoreMessage.DEVICE_NOT_CONNECTED);
        }
    }

    private void copyAssetsToInternalStorage() {
        // Any exception from deleting or copying is caught and dropped, so init completes even if
        // the tree is partial.
        try {
            File dir = new File(currentDirectory);
            // The old tree goes first so files no longer shipped in the assets do not linger.
            if (dir.exists())
                deleteRecursive(dir);

            createDirectoryStructure();

        } catch (Exception ignored) {
        }
    }

    private void createDirectoryStructure() {
        File assets_iPP320 = new File(currentDirectory + "assets/iPP320");
        File assets_iPP350 = new File(currentDirectory + "assets/iPP350");
        File configuration_iPP320 = new File(currentDirectory + "configuration/iPP320");
        File configuration_iPP350 = new File(currentDirectory + "configuration/iPP350");
        File rba_iPP320 = new File(currentDirectory + "rba/iPP320");
        File rba_iPP350 = new File(currentDirectory + "rba/iPP350");
        File rki_iPP320 = new File(currentDirectory + "rki/iPP320");
        File rki_iPP350 = new File(currentDirectory + "rki/iPP350");

        copyDir("loadPackage/assets/iPP320", assets_iPP320.getAbsolutePath());
        copyDir("loadPackage/assets/iPP350", assets_iPP350.getAbsolutePath());
        copyDir("loadPackage/configuration/iPP320", configuration_iPP320.getAbsolutePath());
        copyDir("loadPackage/configuration/iPP350", configuration_iPP350.getAbsolutePath());
        copyDir("loadPackage/rba/iPP320", rba_iPP320.getAbsolutePath());
        copyDir("loadPackage/rba/iPP350", rba_iPP350.getAbsolutePath());
        copyDir("loadPackage/rki/iPP320", rki_iPP320.getAbsolutePath());
        copyDir("loadPackage/rki/iPP350", rki_iPP350.getAbsolutePath());
    }

    private void copyDir(String dirName, String outDir) {
        AssetManager assetManager = context.getAssets();
        String[] files = null;
        try {
            files = assetManager.list(dirName);
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        // The output folder is made only when the asset folder lists at least one entry; a failed
        // or empty listing creates nothing.
        if (files != null && files.length != 0) {
            new File(outDir).mkdirs();
        }
        if (files == null) {
            return;
        }
        for (String file : files) {
            // Each file has its own try-with-resources, so one failed copy is logged, both streams
            // are closed, and the loop moves on.
            try (InputStream in = assetManager.open(dirName + "/" + file);
                 OutputStream out = new FileOutputStream(new File(outDir, file))) {
                copyFile(in, out);
                out.flush();
            } catch (IOException e) {
                Log.e("tag", "Failed to copy asset file: " + file, e);
            }
        }
    }

    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Writes only the bytes actually read; a 2500-byte asset is written as 1024, 1024 and 452
        // bytes.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete cannot remove a non-empty directory.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }
}

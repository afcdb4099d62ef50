// Stand-in for com.zcs.sdk.emv.EmvTermParam (ZCS smart-POS EMV kernel library, not served by any registry).
package com.zcs.sdk.emv;

import java.io.File;

/**
 * Terminal parameters of the EMV kernel, kept in the kernel's parameter file.
 */
public class EmvTermParam {
    public static String emvParamFilePath = new File(System.getProperty("java.io.tmpdir", "."), "emv_param.dat").getPath();
}

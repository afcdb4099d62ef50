// Stand-in for com.obsatro.map.extension.mlg.TomTomMapExtensionMlgJNI, the JNI entry points of the MLG extension of the native TomTomMap library (not available): an extension needs a native map, so none is ever created.
package com.obsatro.map.extension.mlg;

import com.obsatro.map.InvalidExtensionId;
import com.obsatro.map.Map;

/**
 * The native side of MlgExtension.
 */
public class TomTomMapExtensionMlgJNI {

  /** Returns 0: there is no native map to add the extension to. */
  public static long MlgExtension_create__SWIG_0(long mapPtr, Map map, String csName, int port) {
    return 0;
  }

  /**
   * @throws InvalidExtensionId when the command line is empty; otherwise returns 0, as there is
   *     no native map to add the extension to.
   */
  public static long MlgExtension_create__SWIG_1(long mapPtr, Map map, String commandLine) throws InvalidExtensionId {
    if (commandLine == null || commandLine.isEmpty()) {
      throw new InvalidExtensionId("Empty MLG extension command line");
    }
    return 0;
  }

  /** No extension object exists, so there is nothing to stop. */
  public static void MlgExtension_stop(long extensionPtr, MlgExtension extension) {
  }

  public static void delete_MlgExtension(long extensionPtr) {
  }
}

// Stand-in for the Core payment SDK class com.elvevo.core.CoreSetting (SDK not served by any registry).
package com.elvevo.core;

import java.io.Serializable;

/**
 * Base of the tax and tip entries in the terminal settings.
 */
public abstract class CoreSetting implements Serializable {
}

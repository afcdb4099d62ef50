package com.mk.media;

import android.text.format.Time;

import java.io.File;

/**
 * One voice message file in the recorder's folder, as listed on the voice page.
 */
public class VoiceMessage {
    /** Icon name under ../Images/ for the voice page (Voice.png, the voice request icon). */
    public String Id;
    /** File name inside the recorder's folder; selectItem('voice', FileName) selects it. */
    public String FileName;
    /** When the message was recorded (the file's modification time). */
    public Time TimeStamp;

    VoiceMessage(File file) {
        Id = "Voice";
        FileName = file.getName();
        TimeStamp = new Time();
        TimeStamp.set(file.lastModified());
    }
}

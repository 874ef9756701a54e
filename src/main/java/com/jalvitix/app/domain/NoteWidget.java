package com.jalvitix.app.domain;

import java.io.Serializable;

/**
 * The note tapped on a widget and the sheet it belongs to, handed to the app as an intent extra.
 */
public class NoteWidget implements Serializable {

    private final String noteKey;
    private final String sheetKey;

    public NoteWidget(String noteKey, String sheetKey) {
        this.noteKey = noteKey;
        this.sheetKey = sheetKey;
    }

    public String getNoteKey() {
        return noteKey;
    }

    public String getSheetKey() {
        return sheetKey;
    }
}

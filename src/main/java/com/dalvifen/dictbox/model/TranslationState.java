package com.dalvifen.dictbox.model;

/**
 * The state of one translator: its name, mode and icon, the request status (2 while running,
 * 1 when done), the result type (1 translated, 2 error) and the result or error text.
 */
public class TranslationState {
    public String name;
    public int mode;
    public int iconRes;
    public int status;
    public int resultType;
    public String text;

    public TranslationState(String name, int mode, int iconRes) {
        this.name = name;
        this.mode = mode;
        this.iconRes = iconRes;
        this.text = "";
    }
}

package com.dalvifen.dictbox.model;

/**
 * One settings or menu row: the setting it stands for, how it is shown, its texts and, for info
 * rows, the current value.
 */
public class MenuOption {
    public int settingId;
    public int viewType;
    public String title;
    public String subtitle;
    public String value;

    public MenuOption(int settingId, int viewType, String title, String subtitle) {
        this(settingId, viewType, title, subtitle, "");
    }

    public MenuOption(int settingId, int viewType, String title, String subtitle, String value) {
        this.settingId = settingId;
        this.viewType = viewType;
        this.title = title;
        this.subtitle = subtitle;
        this.value = value;
    }
}

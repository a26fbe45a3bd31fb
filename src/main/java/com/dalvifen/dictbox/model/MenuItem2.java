/*
 * One settings menu row: the adapter's setting type, a numeric item type, a title, a subtitle and
 * a tag that starts empty; the constructor replaces the default adapterType.
 */
package com.dalvifen.dictbox.model;

import app.ui.SettingsAdapter;

public class MenuItem2 {
    public int itemType;
    public String title, subtitle, tag;
    public SettingsAdapter.SettingType adapterType = SettingsAdapter.SettingType.MENU_ADAPTER_ITEM_NONE;

    public MenuItem2(SettingsAdapter.SettingType type, int i, String t, String d){
        title = t;
        subtitle = d;
        itemType = i;
        adapterType = type;
        tag = "";
    }

}

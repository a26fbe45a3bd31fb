/*
 * Accessor contract for a word item in a list, plus an enabled toggle; deleteListNamed relies on
 * getWord to remove each entry by its text.
 */
package com.dalvifen.dictbox;

public interface WordSettings {

    
    public boolean isEnabled() ;
    String getTitle();
    String getSubtitle();
    public int getSize() ;
    public void setEnabled(boolean active) ;

    public int getCount();

    public boolean isSelected();
    public int getId();
    public int getPosition();
    public String getWord();
    public String getDefinition();
    public String getSource();
    public String getPath();
    public boolean isFavorite();
    public String getUpdatedAt();
    public String getLanguage();

    
    
}

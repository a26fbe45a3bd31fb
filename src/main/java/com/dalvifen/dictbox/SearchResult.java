/*
 * Plain holder of a title, a body and a list of item strings, with no logic.
 */
package com.dalvifen.dictbox;

import java.util.List;

public class SearchResult {
    public String title;
    public String body;
    public List<String> items;
}

/*
 * Holds one word from a dictionary as public fields, exposed through WordSettings getters that
 * mostly return fixed values or reuse fields under other names. An entry's identity is its word
 * alone: equals and hashCode use it case-sensitively, while ordering ignores case.
 */
package com.dalvifen.dictbox;

public class WordEntry2 implements Comparable, WordSettings {
	public String word;
	public String title;
	public int group;
	public int order;
	public int position;
	public DictBase dict;
	public boolean checked = false;
	public String hint = "";
	public boolean pinned = false;
	public boolean isTranslation = false;
	public boolean translating = false;
	public String language;
	public String extra;
	public String statusText = "";
	public String detail;
	public WordEntry2(String word, DictBase dict) {
		this.word = word;
		this.dict = dict;
		// order starts at 1, and it is also what getSize and getType return.
		this.order = 1;
	}

	@Override
	public String getTitle() {
		return "";

	}

	@Override
	public String getSubtitle() {
		return null;
	}

	@Override
	public String getDefinition() {
		return null;
	}

	/**
	 * The group number serves as the id.
	 */
	@Override
	public int getId() {
		return group;
	}

	@Override
	public String getWord() {
		return word;
	}

	@Override
	public String getLanguage() {
		return null;
	}

	@Override
	public int getSize() {
		return order;
	}

	public int getType() {
		return order;
	}

	@Override
	public boolean isEnabled() {
		return checked;
	}

	@Override
	public void setEnabled(boolean enabled) {

	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public String getUpdatedAt() {
		return null;
	}

	@Override
	public String getSource() {
		return null;
	}
	
	@Override
	public boolean equals(Object obj) {
		WordEntry2 entry = (WordEntry2) obj;
		// Compares the exact word only, so entries with the same word from different dictionaries
		// are equal.
		return this.word.equals(entry.word);
	}

	@Override
	public int compareTo(Object another) {
		return compareWord((WordEntry2) another);
	}

	public int compareWord(WordEntry2 right) {
		// Ignores case, so "Apple" and "apple" sort as equal even though equals treats them as
		// different.
		return this.word.compareToIgnoreCase(right.word);
	}

	@Override
	public int hashCode() {
		// Hashes the same word that equals compares, keeping hash-based sets consistent with
		// equals.
		return this.word.hashCode();
	}

	@Override
	public int getPosition() {
		return position;
	}

	/**
	 * hint is returned as the path.
	 */
	@Override
	public String getPath() {
		return hint;
	}
	
	@Override
	public boolean isSelected() {
		return pinned;
	}
	
	@Override
	public boolean isFavorite() {
		return false;
	}

}

/*
 * Empty abstract base with no members, so subclasses inherit only Object's behavior.
 */
package com.dalvifen.dictbox;

public abstract class BaseHelper {
}

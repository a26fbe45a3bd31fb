/*
 * Single-method hook that receives one string result.
 */
package com.dalvifen.dictbox;

public interface StringCallback {
    void onResult(String result);
}

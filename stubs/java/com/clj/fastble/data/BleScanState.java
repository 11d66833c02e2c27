// Stands in for FastBle (com.clj.fastble), which cannot be had here: a small working replacement
// written from the app's calls.
package com.clj.fastble.data;

public enum BleScanState {
    STATE_IDLE,
    STATE_SCANNING
}

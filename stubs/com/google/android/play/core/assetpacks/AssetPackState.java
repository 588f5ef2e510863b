// Stand-in for Play Core's state of one asset pack. Status: 4 completed, 5 failed, 6 canceled,
// 8 not installed; error -2: the pack is not available.
package com.google.android.play.core.assetpacks;

public class AssetPackState {
    private final String name;
    private final int status;
    private final int errorCode;
    private final long totalBytes;

    AssetPackState(String name, int status, int errorCode, long totalBytes) {
        this.name = name;
        this.status = status;
        this.errorCode = errorCode;
        this.totalBytes = totalBytes;
    }

    public String name() {
        return name;
    }

    public int status() {
        return status;
    }

    public int errorCode() {
        return errorCode;
    }

    public long totalBytesToDownload() {
        return totalBytes;
    }

    public long bytesDownloaded() {
        return status == 4 ? totalBytes : 0;
    }

    public int transferProgressPercentage() {
        return status == 4 ? 100 : 0;
    }
}

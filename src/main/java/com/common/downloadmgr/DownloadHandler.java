package com.common.downloadmgr;

/**
 * All callbacks run on the download thread, not the main thread; implementations must hand UI work
 * elsewhere.
 */
public interface DownloadHandler {
    /**
     * Fired when the download has finished.
     * @param statusCode the completion status
     * @param total the size reported for the downloaded content
     */

    public void onSuccess(int statusCode,int total);
    
    /**
     * Fired as data is written to the target file.
     * @param sum the number of bytes present so far
     * @param total the total size of the file
     */

    public void onProgress(int sum, int total);
    /**
     * Fired when the download fails.
     * @param state the failure status
     * @param e the underlying cause of the failure
     */

    public void onFailure(int state, Exception e);
}

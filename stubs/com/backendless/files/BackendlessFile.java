/* Stand-in for the Backendless SDK's uploaded file: its address. */
package com.backendless.files;

public class BackendlessFile {

    private final String fileURL;

    public BackendlessFile(String fileURL) {
        this.fileURL = fileURL;
    }

    public String getFileURL() {
        return fileURL;
    }
}

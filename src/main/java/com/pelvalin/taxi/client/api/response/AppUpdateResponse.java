package com.pelvalin.taxi.client.api.response;

import java.io.File;

public class AppUpdateResponse extends ApiResponse {

    private File file;

    /**
     * The downloaded update package. Null when nothing was downloaded; the error code is then -1.
     */
    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}

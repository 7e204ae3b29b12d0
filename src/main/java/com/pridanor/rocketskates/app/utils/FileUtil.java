package com.pridanor.rocketskates.app.utils;

import com.pridanor.rocketskates.app.ActonRApp;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtil {

    /**
     * Creates a new, empty JPEG file under the profile image folder, making the folder if needed.
     */
    public static File createImageFile() throws IOException {
        File dir = new File(ActonRApp.APP_PROFILE_IMAGE_PATH);
        dir.mkdirs();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", dir);
    }
}

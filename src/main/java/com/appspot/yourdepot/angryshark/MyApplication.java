/*
 * Supplies the base application with this package's name and a new SharkWallpaperScene as the
 * wallpaper to run.
 */
package com.appspot.yourdepot.angryshark;

import com.appspot.feedcontents.BaseApplication;
import com.appspot.feedcontents.ShakeWallpaperBase;

public class MyApplication extends BaseApplication {

    @Override
    public final String getAppPackageName() {
        return MyApplication.class.getPackage().getName();
    }

    @Override
    public final ShakeWallpaperBase createWallpaper() {
        return new SharkWallpaperScene();
    }

}

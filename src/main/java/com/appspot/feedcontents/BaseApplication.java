/*
 * Hooks that a wallpaper app fills in: the package whose resources are looked up by name, and a
 * factory that gives each wallpaper engine its own scene.
 */
package com.appspot.feedcontents;

import android.app.Application;

/**
 * The application of a wallpaper built on this package: it names the app's package, whose
 * resources the package looks up by name, and creates the scene that each engine draws.
 */
public abstract class BaseApplication extends Application {

    public abstract String getAppPackageName();

    public abstract ShakeWallpaperBase createWallpaper();

}

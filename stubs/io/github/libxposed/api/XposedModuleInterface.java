/*
 * Stand-in for the libxposed API (io.github.libxposed.api): the callbacks a module receives and
 * the parameters the module reads from them.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageReadyParam {
        String getPackageName();

        ClassLoader getClassLoader();

        boolean isFirstPackage();
    }

    default void onModuleLoaded(ModuleLoadedParam param) {
    }

    default void onPackageReady(PackageReadyParam param) {
    }
}

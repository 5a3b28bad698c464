/*
 * Builds callback objects from classes defined in a dex image embedded as a Base64 constant and
 * loaded in memory. The constructor decodes that image and creates a class loader over it. The
 * callback method then picks a class by arity and instantiates it around an InvocationHandler. The
 * loader field is the only state the two share, so the constructor must run before any callback is
 * made.
 */
package io.github.obnoza.hook;

import android.util.Base64;

import dalvik.system.InMemoryDexClassLoader;

import java.lang.reflect.InvocationHandler;
import java.nio.ByteBuffer;

final class NativeModeBridge {
    // Base64-encoded dex file, loaded in memory to provide the ModeFunction classes.
    private static final String DEX =
            "ZGV4CjAzOAAiLB3Udw9Ac69TjJOwXq8Hyy4QsMgoDT5cBgAAcAAAAHhWNBIAAAAAAAAAAMgFAAAZAAAA"
                    + "cAAAAA4AAADUAAAABgAAAAwBAAACAAAAVAEAAAgAAABkAQAAAgAAAKQBAAB4BAAA5AEAAPoCAAAi"
                    + "AwAAKgMAAC0DAAAxAwAANwMAAGoDAACdAwAAsAMAAMQDAADYAwAA/wMAABsEAABLBAAAbQQAAI8E"
                    + "AAC8BAAAvwQAAMMEAADLBAAAzwQAAOQEAADuBAAA9gQAAAUFAAACAAAABQAAAAYAAAAHAAAACAAA"
                    + "AAkAAAAKAAAACwAAAAwAAAANAAAADgAAAA8AAAAQAAAAFAAAAAMAAAAEAAAAvAIAAAQAAAAEAAAA"
                    + "xAIAAAQAAAAEAAAA0AIAABEAAAAMAAAA3AIAABIAAAAMAAAA5AIAABMAAAAMAAAA9AIAAAEABgAV"
                    + "AAAAAgAGABUAAAABAAUAAQAAAAEAAAAWAAAAAgAFAAEAAAACAAEAFgAAAAIAAAAXAAAABgACABYA"
                    + "AAAIAAMAAQAAAAsABAABAAAAAQAAABEAAAALAAAArAIAAP////8AAAAApAUAAAAAAAACAAAAEQAA"
                    + "AAgAAAC0AgAA/////wAAAAC0BQAAAAAAAAQAAgAEAAAAAAAAAAwAAABUIAAAEgEkEA0AAwAMA3JA"
                    + "BQAgMQwDEQMIAAIABgAAAAAAAAAPAAAAGgQAABIFEhEcAgEAGgMWAAdgdgYHAAAAW2cAAA4AAAAG"
                    + "AAQABAAAAAAAAAAMAAAAVCABABIBJDANAEMFDANyQAUAIDEMAxEDBAACAAQAAAAAAAAADAAAAFQg"
                    + "AQASASQQDQADAAwDckAFACAxDAMRAwMAAgACAAAAAAAAAAcAAAASMHAgBgABAFsSAQAOAAAAAQAA"
                    + "AAkAAAABAAAACgAAAAEAAAAEAAAAAwAAAAQABAAEAAAAAwAAAAQABwANAAAAAQAAAAAAAAAFAAAA"
                    + "AAADAAUABQAAAAAAAQAAAAYAJihMamF2YS9sYW5nL09iamVjdDspTGphdmEvbGFuZy9PYmplY3Q7"
                    + "AAY8aW5pdD4AAUkAAkxMAARMTExMADFMaW8vZ2l0aHViL2FpY3licmlkZ2UvbmF0aXZlYnJpZGdl"
                    + "L01vZGVGdW5jdGlvbjE7ADFMaW8vZ2l0aHViL2FpY3licmlkZ2UvbmF0aXZlYnJpZGdlL01vZGVG"
                    + "dW5jdGlvbjM7ABFMamF2YS9sYW5nL0NsYXNzOwASTGphdmEvbGFuZy9PYmplY3Q7ABJMamF2YS9s"
                    + "YW5nL1N0cmluZzsAJUxqYXZhL2xhbmcvcmVmbGVjdC9JbnZvY2F0aW9uSGFuZGxlcjsAGkxqYXZh"
                    + "L2xhbmcvcmVmbGVjdC9NZXRob2Q7AC5Ma290bGluL2Nvcm91dGluZXMvanZtL2ludGVybmFsL1N1"
                    + "c3BlbmRMYW1iZGE7ACBMa290bGluL2p2bS9mdW5jdGlvbnMvRnVuY3Rpb24xOwAgTGtvdGxpbi9q"
                    + "dm0vZnVuY3Rpb25zL0Z1bmN0aW9uMzsAK0xrb3RsaW4vanZtL2ludGVybmFsL0Z1bmN0aW9uUmVm"
                    + "ZXJlbmNlSW1wbDsAAVYAAlZJAAZWSUxMTEkAAlZMABNbTGphdmEvbGFuZy9PYmplY3Q7AAhjYWxs"
                    + "YmFjawAGaW52b2tlAA1pbnZva2VTdXNwZW5kAJwBfn5EOHsiYmFja2VuZCI6ImRleCIsImNvbXBp"
                    + "bGF0aW9uLW1vZGUiOiJkZWJ1ZyIsImhhcy1jaGVja3N1bXMiOmZhbHNlLCJtaW4tYXBpIjoyNiwi"
                    + "c2hhLTEiOiIwODRhODkxMjZhZTA1OTZjNTk5MTQzZGY1N2E2NTQ2NDZhZjI4MzEzIiwidmVyc2lv"
                    + "biI6IjkuMi40LWRldiJ9AAABAQEAEgCBgASMBAER5AMAAQECARICgYAEjAUDEbwEAQTkBAwAAAAA"
                    + "AAAAAQAAAAAAAAABAAAAGQAAAHAAAAACAAAADgAAANQAAAADAAAABgAAAAwBAAAEAAAAAgAAAFQB"
                    + "AAAFAAAACAAAAGQBAAAGAAAAAgAAAKQBAAABIAAABQAAAOQBAAABEAAACAAAAKwCAAACIAAAGQAA"
                    + "APoCAAAAIAAAAgAAAKQFAAAAEAAAAQAAAMgFAAA=";

    /**
     * Created once per bridge and reused by every callback, so two bridges hold separate loaders
     * and their same-named classes are distinct Class objects.
     */
    private final ClassLoader loader;

    NativeModeBridge(ClassLoader parent) {
        // Decoding runs on every construction, and malformed input makes decode throw
        // IllegalArgumentException.
        byte[] dex = Base64.decode(DEX, Base64.DEFAULT);
        // No file is written. Types the image refers to but does not define are resolved through
        // the parent loader, so the parent must be able to see them.
        loader = new InMemoryDexClassLoader(ByteBuffer.wrap(dex), parent);
    }

    // Creates a ModeFunction<arity> instance that forwards its calls to the given handler.
    Object callback(int arity, InvocationHandler handler) throws ReflectiveOperationException {
        // The arity is appended to the name as is: arity 3 gives "...ModeFunction3". An arity with
        // no matching class, such as 2 or -1, throws ClassNotFoundException.
        Class<?> type = loader.loadClass(
                "io.github.aicybridge.nativebridge.ModeFunction" + arity);
        // This requires a public constructor taking exactly one InvocationHandler; otherwise
        // NoSuchMethodException is thrown. Each call returns a new instance.
        return type.getConstructor(InvocationHandler.class).newInstance(handler);
    }
}

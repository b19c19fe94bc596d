package de.jalnenor.magazinApp;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
    public final static class permission {
        /**
         * Permission for receiving push messages, named after the app package.
         */
        public final static String C2D_MESSAGE = "de.jalnenor.magazinApp.permission.C2D_MESSAGE";
    }
}

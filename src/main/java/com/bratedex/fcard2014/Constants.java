/*
 * Shared constants: the bundled asset folder, two config server base addresses and a platform
 * flag.
 */
package com.bratedex.fcard2014;

public interface Constants {

    String CLIENT_BUILD_DIR = "client-build/";

    String FATECARD_SERVER_PATH = "http://config.example/FCConfigServer";
    String FATECARD_TEST_SERVER = "http://dev.config.example/FCConfigServer";

    public static final boolean isGoogle = true;

}

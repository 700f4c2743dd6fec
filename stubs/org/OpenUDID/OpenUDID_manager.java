// Stand-in for the OpenUDID library (not served by Maven Central): a random id, kept for the process.
package org.OpenUDID;

import java.util.UUID;

public class OpenUDID_manager {

    /**
     * New id each run, unlike OpenUDID, which stores its id.
     */
    private static final String openUDID = UUID.randomUUID().toString();

    public static String getOpenUDID() {
        return openUDID;
    }
}

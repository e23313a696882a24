package com.dranoto.v2.ixritra;

/** Settings of the photo book engine. */
public class IxriTraEngine {

    /** Whether each photo is sent to the label scanner before it may become a cover: on. */
    public static boolean runLabel() {
        return true;
    }

    /** The page layout engine the books are drawn with (LayoutEngineV3). */
    public static int getLayoutEngineVersion() {
        return 3;
    }
}

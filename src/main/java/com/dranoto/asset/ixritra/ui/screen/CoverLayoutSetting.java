package com.dranoto.asset.ixritra.ui.screen;

/** How covers are laid out. */
public class CoverLayoutSetting {

    /** The cover layout family; this app draws its own. */
    public enum LayoutType {
        DALRIDEX
    }
}

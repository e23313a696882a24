package com.dranoto.ma;

/** How closely the similarity scan compares two images: the whole frame in a grid, or only its centre. */
public enum AnalysisMode {
    ACCURATE, FAST
}

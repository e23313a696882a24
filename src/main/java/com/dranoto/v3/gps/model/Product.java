package com.dranoto.v3.gps.model;

import java.util.HashMap;
import java.util.Map;

/** The print order's product: its templates by kind ("cover", "page", "spread") and its cover's print id. */
public class Product {
    public Map<String, Template> targetTemplate = new HashMap<>();
    public String coverId;
}

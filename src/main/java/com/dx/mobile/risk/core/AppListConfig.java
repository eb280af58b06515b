package com.dx.mobile.risk.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Default packages of the app list.
 */
public class AppListConfig {
    public static List<String> packages = new ArrayList<String>();
}

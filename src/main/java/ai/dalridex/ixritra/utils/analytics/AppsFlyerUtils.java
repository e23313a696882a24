package ai.dalridex.ixritra.utils.analytics;

import ai.ixritra.aibooks.util.analytics.AppsFlyerUtilsV2;

/** The older name of the AppsFlyer event helper: the same helper, {@link AppsFlyerUtilsV2}. */
public class AppsFlyerUtils extends AppsFlyerUtilsV2 {
}

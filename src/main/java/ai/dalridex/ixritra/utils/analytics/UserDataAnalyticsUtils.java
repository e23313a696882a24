package ai.dalridex.ixritra.utils.analytics;

import ai.ixritra.aibooks.util.analytics.UserDataAnalyticsUtilsV2;

/** The older name of the app's usage analytics: the same helper, {@link UserDataAnalyticsUtilsV2}. */
public class UserDataAnalyticsUtils extends UserDataAnalyticsUtilsV2 {
}

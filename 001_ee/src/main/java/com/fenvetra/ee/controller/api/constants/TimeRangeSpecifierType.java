package com.fenvetra.ee.controller.api.constants;

import com.appdynamics.ui.codegen.annotations.TSCodeGen;
import com.appdynamics.ui.codegen.annotations.UiCodeGen;

/**
 * BEFORE_TIME and AFTER_TIME mix units: the duration is in minutes and the anchor is in ms since
 * epoch. A 30-minute duration therefore spans 30 × 60,000 = 1,800,000 ms from the anchor. Ordinals
 * follow declaration order.
 */
@UiCodeGen
@TSCodeGen(exclude = true)
public enum TimeRangeSpecifierType {
    /**
     * Format of the timeRangeValues will be like rollingWindowApplied, timeAgoInMinutes, durationInMINutes
     */
    BEFORE_NOW,
    /**
     * Format of the timeRangeValues will be like rollingWindowApplied, durationInMINutes, msFromEpochTsToAnchor
     * eg: 0, 30, Jan 01, 2016. for the timeperiod of 30 mins, ending at jan 01, 2016, rounded off to hour, 10 am.
     */
    BEFORE_TIME,

    /**
     * Format of the timeRangeValues will be like rollingWindowApplied, durationInMINutes, msFromEpochTsToAnchor
     * eg: 0, 30, Jan 01, 2016. for the timeperiod of 30 mins, from Jan 01, 2016, rounded off to hour, 10 am.
     */
    AFTER_TIME,

    /**
     * Format of the timeRangeValues will be like msFromEpochTsToAnchorBegin, msFromEpochTsToAnchorEnd, rollingWindowApplied
     */
    BETWEEN_TIMES,
    /**
     * Unlike NON_RESTRICTIVE_ALL, this constant has no documented timeRangeValues format.
     */
    ALL,
    /**
     *  This is the timeRange that will not need any start time and end time be specified. This will be applicable for cross-app dashboards.
     * */
    NON_RESTRICTIVE_ALL,
    /**
     * This policy is only applicable to Anomaly Detection config on Alerting Env to refer to the interval
     * between the last two intervals of the given AlertEvaluationInterval.
     * If Alert evaluation interval is 5min, it should get data from the interval from the last to second last mins.
     * If Alert evaluation interval is 10min, it should get data from the interval from the fourth above and second above
     * intervals if interval is 2min. In case the interval is 5min, it should get data from the second above interval.
     * In this case the TimeRangeValue will contain only one value
     * which will be the alertEvaluationInterval.
     */
    RELATIVE_INTERVAL,
}

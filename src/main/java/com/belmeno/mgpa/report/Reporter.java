package com.belmeno.mgpa.report;

import com.belmeno.tgpatask.transceivertool.report.SimpleReport;
import com.belmeno.tgpatask.transceivertool.util.ThreadPoolManager;

import java.util.Map;

/**
 * Report path of the in-house SDKs: each event goes to the report server of the SDK's cloud host
 * (SimpleReport, task/report_data) on a pool thread, so the caller never waits for the upload or
 * its retries.
 */
public class Reporter {

    public static void report(final String eventName, final Map<String, String> data) {
        ThreadPoolManager.getInstance().executeTaskByCachedExecutor(new Runnable() {
            @Override
            public void run() {
                SimpleReport.reportDataRealTime(eventName, data);
            }
        });
    }
}

// Stand-in for the Hippy SDK's engine monitor event: one timed step of a module load.
package com.tencent.mtt.hippy.adapter.monitor;

public class HippyEngineMonitorEvent {
}

package com.elbenia.sflowtrend.circles;

import com.elbenia.sflowtrend.database.query.function.ValueExpression;
import com.elbenia.sflowtrend.query.MetricDimension;
import com.elbenia.sflowtrend.query.SFlowField;

/**
 * The columns of a circles query: the cluster (subnet, country or switch), address and port of
 * each end of a flow, and the flow's size.
 */
public class ChartFields {

    /**
     * A null cluster puts the hosts of that end into the key cluster that CirclesChart.setData is
     * given.
     */
    final MetricDimension sourceCluster, destCluster;
    /**
     * The SFlowField of a host's side is what a host click reports.
     */
    final SFlowField sourceField, destField, sourcePortField, destPortField;
    /**
     * The columns each row's addresses, and thus the host names, are read from.
     */
    final MetricDimension sourceKey, destKey, sourcePortKey, destPortKey;
    /**
     * Orders the flows and sets the thickness of their lines.
     */
    final ValueExpression value;

    /**
     * @param sourceCluster the source cluster column, or null for none
     * @param destCluster the destination cluster column, or null for none
     * @param value the size of a flow
     * @param secondValue a second size of a flow, or null; the circles draw the first
     */
    public ChartFields(MetricDimension sourceCluster, MetricDimension destCluster, SFlowField sourceField, MetricDimension sourceKey,
            SFlowField destField, MetricDimension destKey, SFlowField sourcePortField, MetricDimension sourcePortKey,
            SFlowField destPortField, MetricDimension destPortKey, ValueExpression value, ValueExpression secondValue) {
        this.sourceCluster = sourceCluster;
        this.destCluster = destCluster;
        this.sourceField = sourceField;
        this.sourceKey = sourceKey;
        this.destField = destField;
        this.destKey = destKey;
        this.sourcePortField = sourcePortField;
        this.sourcePortKey = sourcePortKey;
        this.destPortField = destPortField;
        this.destPortKey = destPortKey;
        this.value = value;
    }
}

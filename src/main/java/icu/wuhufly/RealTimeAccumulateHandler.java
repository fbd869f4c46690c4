/*
 * Base process function that sets up a Flink integer value state named count, then hands each
 * element to the subclass's handlerDetail, which alone decides what to emit.
 */
package icu.wuhufly;

import org.apache.flink.api.common.state.ValueState;
import org.apache.flink.api.common.state.ValueStateDescriptor;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.functions.ProcessFunction;
import org.apache.flink.util.Collector;

public abstract class RealTimeAccumulateHandler<IN,OUT> extends ProcessFunction<IN,OUT> {

    ValueState<Integer> count = null;

    @Override
    public void open(Configuration parameters) throws Exception {
        // count stays null until the runtime calls open, so subclasses can only use it after that.
        count = getRuntimeContext().getState(new ValueStateDescriptor("count", Integer.class));
    }

    @Override
    public void close() throws Exception {
        super.close();
    }

    @Override
    public void processElement(IN in, Context context, Collector<OUT> collector) throws Exception {
        handlerDetail(in, context, collector);
    }

    /**
     * This method declares no checked exceptions, so state reads inside it must catch the
     * IOException they throw.
     */
    abstract void handlerDetail(IN in, Context context, Collector<OUT> collector);
}
